// Stand-in for the multipart classes that the Parse SDK once bundled: hands on to httpmime.
package com.parse.entity.mime.content;

import java.io.UnsupportedEncodingException;

@SuppressWarnings("deprecation")
public class StringBody extends org.apache.http.entity.mime.content.StringBody {
    public StringBody(String text) throws UnsupportedEncodingException {
        super(text);
    }
}
