package com.galtaza.util;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 简单的软引用缓存对象，当内存不够时，将会被系统回收掉。
 * 
 * 
 * @param <V>
 */
public class SoftCache<V, T> {
	protected Map<V, SoftReference<T>> entries;

	/**
	 * 创建一个软引用缓存 .
	 */
	public SoftCache() {
		entries = new HashMap<V, SoftReference<T>>();
	}

	/**
	 * 将指定的值添加到缓存中。 .
	 * 
	 * @param key
	 *            缓存键.
	 * @param value
	 *            缓存值.
	 */
	public void put(V key, T value) {
		// Keys are gathered first because removing during the keySet loop would throw
		// ConcurrentModificationException.
		Set<V> invalidKeys = new HashSet<V>();
		// Gc过的条目...清理一下，顺便如果已经存在了，删除。
		for (V k : entries.keySet()) {
			SoftReference<T> srf = entries.get(k);
			T tmp = srf.get();
			if (tmp == null) {
				invalidKeys.add(k); // Gc过的放到无效列表里面。
			} else {
				// Identity comparison: the first key already holding this exact object is dropped,
				// so put() keeps a value under at most one key.
				if (tmp == value) {
					invalidKeys.add(k);// 已经存在的也放进去，后面删除。
					break;
				}
			}
		}
		// 删除无效条目
		this.removeAll(invalidKeys);
		// A null key still prunes entries but stores nothing.
		if (key != null) {
			SoftReference<T> srf = new SoftReference<T>(value);
			entries.put(key, srf);
		}
	}

	/**
	 * 获取指定的缓存项，或者空值已被移除。 .
	 * 
	 * @param key
	 *            缓存键.
	 * @return 值，当没有缓存数据时为空值.
	 */
	public T get(Object key) {
		T val = null;
		SoftReference<T> srf = entries.get(key);
		if (srf != null) {
			val = srf.get();
		}
		// An entry whose value was collected is removed on lookup.
		if (val == null && srf != null) {
			entries.remove(key);
		}
		return val;
	}

	/**
	 * 移除指定的缓存数据，根据传入的Key集合清除指定的缓存数据。 .
	 * 
	 * @param keys
	 *            缓存键集合.
	 */
	public void removeAll(Set<V> keys) {
		for (V k : keys) {
			entries.remove(k);
		}
	}

	/**
	 * 移除指定的缓存数据。 .
	 * 
	 * @param key
	 *            缓存键.
	 */
	public void remove(V key) {
		entries.remove(key);
	}

	/**
	 * 检查指定缓存项是否存在. .
	 * 
	 * @param key
	 *            缓存键.
	 * @return 是否存在.
	 */
	public boolean contains(V key) {
		// Can be true while get() returns null, since the value may already be collected.
		return entries.containsKey(key);
	}

	/**
	 * 清除所有缓存. .
	 */
	public void clear() {
		entries.clear();
	}
}
