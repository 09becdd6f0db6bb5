package com.galtaza.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringEncrypterTest {

    // Worked out apart from the app, with the JDK's own Blowfish/CBC/PKCS5Padding, a zero IV and
    // the key "ENCRYPTION_KEY_PLACEHOLDER".
    private static final String SECRET123_ENCRYPTED = "YN7FIYrrcgA1A3pgxBGbtg==";

    @Test
    public void encryptsPasswordUnderItsKey() {
        assertEquals(SECRET123_ENCRYPTED, new StringEncrypter().encrypt("secret123"));
    }

    @Test
    public void decryptGivesBackWhatEncryptStored() {
        StringEncrypter encrypter = new StringEncrypter();
        assertEquals("secret123", encrypter.decrypt(SECRET123_ENCRYPTED));
        assertEquals("密码pass", encrypter.decrypt(encrypter.encrypt("密码pass")));
    }

    @Test(expected = RuntimeException.class)
    public void truncatedCipherTextIsRefused() {
        new StringEncrypter().decrypt("AAAA");
    }
}
