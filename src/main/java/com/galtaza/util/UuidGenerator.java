/*
 * Returns an MD5-based (version 3) UUID hashed from two random UUID strings and the current
 * millisecond time.
 */
package com.galtaza.util;

import java.util.Date;
import java.util.UUID;

/**
 * @类名 UuidGenerator.java
 * 
 * 唯一性生成器
 */
public class UuidGenerator {
	public UUID generate(){
		return UUID.nameUUIDFromBytes((UUID.randomUUID().toString()+new Date().getTime()+UUID.randomUUID().toString()).getBytes());
	}
}
