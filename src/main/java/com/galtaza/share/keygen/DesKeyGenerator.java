/*
 * Makes 8-byte DES keys by drawing random bytes, setting odd parity and redrawing while the
 * library flags the key as weak; the configured key size is ignored.
 */
package com.galtaza.share.keygen;

import org.bouncycastle.crypto.params.DESParameters;

/**
 * DES密钥生成器
 */
public class DesKeyGenerator extends BaseKeyGenerator {
    public DesKeyGenerator() {
    }

    @Override
    public byte[] generateKey() {
        byte[] key = new byte[8];

        do {
            random.nextBytes(key);
            DESParameters.setOddParity(key);
        } while (DESParameters.isWeakKey(key, 0));

        return key;
    }
}
