// Stand-in for the multipart classes that the Parse SDK once bundled: hands on to httpmime.
package com.parse.entity.mime;

@SuppressWarnings("deprecation")
public class MultipartEntity extends org.apache.http.entity.mime.MultipartEntity {
}
