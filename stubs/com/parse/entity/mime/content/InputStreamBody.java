// Stand-in for the multipart classes that the Parse SDK once bundled: hands on to httpmime.
package com.parse.entity.mime.content;

import java.io.InputStream;

public class InputStreamBody extends org.apache.http.entity.mime.content.InputStreamBody {
    public InputStreamBody(InputStream in, String filename) {
        super(in, filename);
    }
}
