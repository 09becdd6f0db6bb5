/*
 * Makes raw random keys: init stores the random source and converts the bit length to bytes
 * rounding up (56 bits gives 7), and generateKey fills that many bytes.
 */
package com.galtaza.share.keygen;

/**
 * 基础密钥生成器
 */
public class BaseKeyGenerator {
    protected PrngRandom random;
    protected int keySize;

    public BaseKeyGenerator() {
    }

    public void init(KeyGenParams params) {
        random = params.random;
        keySize = (params.keySize + 7) / 8;
    }

    public byte[] generateKey() {
        byte[] result = new byte[keySize];
        random.nextBytes(result);
        return result;
    }
}
