package com.galtaza.share.keygen;

/**
 * DES密钥生成器
 */
public class DesKeyGenerator extends BaseKeyGenerator {
    public DesKeyGenerator() {
    }

    @Override
    public byte[] generateKey() {
        // Always 8 bytes regardless of keySize; the key is redrawn until the loop check returns
        // false.
        byte[] key = new byte[8];

        do {
            random.nextBytes(key);
            a.b.a.j.c.a(key);
        } while (a.b.a.j.c.a(key, 0));

        return key;
    }
}
