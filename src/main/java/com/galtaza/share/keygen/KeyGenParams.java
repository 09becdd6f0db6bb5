package com.galtaza.share.keygen;

/**
 * 密钥生成参数
 */
public class KeyGenParams {
    /** 伪随机数生成器 */
    public PrngRandom random;
    /** 密钥长度，单位：bit */
    public int keySize;
}
