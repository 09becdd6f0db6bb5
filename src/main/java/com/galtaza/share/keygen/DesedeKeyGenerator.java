/*
 * Makes triple-DES keys: init maps the requested length onto 16 or 24 bytes, and generateKey
 * repeats the random fill and parity step until the whole key passes the library's weak-key check.
 */
package com.galtaza.share.keygen;

import org.bouncycastle.crypto.params.DESedeParameters;

/**
 * 三重DES密钥生成器
 */
public class DesedeKeyGenerator extends DesKeyGenerator {
    public DesedeKeyGenerator() {
    }

    @Override
    public void init(KeyGenParams params) {
        super.init(params);

        // keySize is in bytes here: 0 or 168 bits (21 bytes) become 24 bytes, 112 bits (14 bytes)
        // become 16, and anything other than 16 or 24 is rejected.
        if (keySize == 0 || keySize == 168 / 8) {
            keySize = 192 / 8;
        } else if (keySize == 112 / 8) {
            keySize = 128 / 8;
        } else if (keySize != 192 / 8 && keySize != 128 / 8) {
            throw new IllegalArgumentException("DESede key must be 192 or 128 bits long.");
        }
    }

    @Override
    public byte[] generateKey() {
        byte[] key = new byte[keySize];

        do {
            random.nextBytes(key);
            DESedeParameters.setOddParity(key);
        } while (DESedeParameters.isWeakKey(key, 0, key.length));

        return key;
    }
}
