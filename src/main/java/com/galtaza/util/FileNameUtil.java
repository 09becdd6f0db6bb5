package com.galtaza.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Turns any key (a URL, a device id, a cache key) into a name that is safe for the file system:
 * the hex MD5 of its UTF-8 bytes, the same for the same key.
 */
public class FileNameUtil {

    public static String toSafeName(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
