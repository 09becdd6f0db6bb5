/*
 * Key-value contract implemented by MapStore and NullStore; put reports whether it stored.
 */
package com.galtaza.service.account;

public interface Store {

    public boolean put(Object key, Object value);

    public Object get(Object key);

    public Object remove(Object key);

    public void clear();
}
