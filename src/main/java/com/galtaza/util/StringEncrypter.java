/*
 * Encrypts and decrypts strings using Bouncy Castle's Blowfish in CBC mode with padding, one fixed
 * static key, and ciphertext carried as Base64 text. Each call builds a fresh cipher, so instances
 * keep no state of their own. encrypt takes UTF-8 text and decrypt returns UTF-8 text, and both
 * wrap any failure in a RuntimeException.
 */
package com.galtaza.util;

import org.bouncycastle.crypto.engines.BlowfishEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

// 使用分组密码进行加密、解密操作，密文以 Base64 编码
public class StringEncrypter {
	protected static final String CHARSET = "UTF-8";
	protected static final byte[] ENCRYPT_KEY = "ENCRYPTION_KEY_PLACEHOLDER".getBytes();
	
	public StringEncrypter() {
	}
	
	public String encrypt(String src) {
		try {
		    PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new BlowfishEngine()));
		    cipher.init(true, new KeyParameter(ENCRYPT_KEY));
		    byte[] inBlock = src.getBytes("utf-8");
		    // getOutputSize gives the padded length, a multiple of Blowfish's 8-byte block; for
		    // example, 10 input bytes give 16.
		    int outBlockSize = cipher.getOutputSize(inBlock.length);
		    byte[] outBlock = new byte[outBlockSize];

		    int outL = cipher.processBytes(inBlock, 0, inBlock.length, outBlock, 0);

		    // doFinal writes the last padded block after the outL bytes already produced, filling
		    // the buffer that is then Base64-encoded whole.
		    cipher.doFinal(outBlock, outL);
			return new String(Base64Codec.encode(outBlock), CHARSET);
		} catch ( Exception e ) {
			throw new RuntimeException(e);
		}
	}
	
	public String decrypt(String code) {
		try {
		 	PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new BlowfishEngine()));
		 	cipher.init(false, new KeyParameter(ENCRYPT_KEY));
			byte[] inBlock = Base64Codec.decode(code.getBytes(CHARSET));
			// When decrypting, getOutputSize is only an upper bound, since padding is stripped in
			// doFinal. outL adds up the real plaintext length, so only those bytes become the
			// string.
			int outBlockSize = cipher.getOutputSize(inBlock.length);
			byte[] outBlock = new byte[outBlockSize];

			int outL = cipher.processBytes(inBlock, 0, inBlock.length, outBlock, 0);

			outL += cipher.doFinal(outBlock, outL);
		    return new String(outBlock, 0, outL, CHARSET);
		} catch ( Exception e ) {
			throw new RuntimeException(e);
		}
	}
}
