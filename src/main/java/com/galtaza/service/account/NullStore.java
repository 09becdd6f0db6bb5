/*
 * Store that keeps nothing: put returns false, get and remove always return null, and clear does
 * nothing.
 */
package com.galtaza.service.account;

public class NullStore implements Store {

    @Override
    public boolean put(Object Key, Object value) {

        return false;
    }

    @Override
    public Object get(Object key) {

        return null;
    }

    @Override
    public Object remove(Object key) {

        return null;
    }

    @Override
    public void clear() {

    }

}
