package com.galtaza.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Carries a stream's bytes as Base64 text (a request's "is" post field) and back, through
 * Base64Codec.
 */
public class Base64Utils {

    public static String encode(InputStream is) throws IOException {
        return new String(Base64Codec.encode(CommonUtils.readBytes(is)), "UTF-8");
    }

    public static InputStream decodeToStream(String text) throws IOException {
        return new ByteArrayInputStream(Base64Codec.decode(text.getBytes("UTF-8")));
    }
}
