package com.galtaza.util;

import a.b.a.j.ak;

// 使用分组密码进行加密、解密操作，密文以 Base64 编码
public class StringEncrypter {
	protected static final String CHARSET = "UTF-8";
	protected static final byte[] ENCRYPT_KEY = "ENCRYPTION_KEY_PLACEHOLDER".getBytes();
	
	public StringEncrypter() {
	}
	
	public String encrypt(String src) {
		try {
		    a.b.a.i.e cipher = new a.b.a.i.e(new a.b.a.h.a_2(new a.b.a.d.k()));
		    cipher.a(true, new ak(ENCRYPT_KEY));
		    byte[] inBlock = src.getBytes("utf-8");
		    int outBlockSize = cipher.b(inBlock.length);
		    byte[] outBlock = new byte[outBlockSize];

		    int outL = cipher.a(inBlock, 0, inBlock.length, outBlock, 0);

		    cipher.a(outBlock, outL);
			return new String(Base64Codec.encode(outBlock), CHARSET);
		} catch ( Exception e ) {
			throw new RuntimeException(e);
		}
	}
	
	public String decrypt(String code) {
		try {
		 	a.b.a.i.e cipher = new a.b.a.i.e(new a.b.a.h.a_2(new a.b.a.d.k()));
		 	cipher.a(false, new ak(ENCRYPT_KEY));
			byte[] inBlock = Base64Codec.decode(code.getBytes(CHARSET));
			int outBlockSize = cipher.b(inBlock.length);
			byte[] outBlock = new byte[outBlockSize];

			int outL = cipher.a(inBlock, 0, inBlock.length, outBlock, 0);

			outL += cipher.a(outBlock, outL);
		    return new String(outBlock, 0, outL, CHARSET);
		} catch ( Exception e ) {
			throw new RuntimeException(e);
		}
	}
}
