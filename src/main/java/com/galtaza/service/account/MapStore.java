/*
 * Holds the key-value pairs for one CacheManager key in a HashMap; get and remove return null for
 * absent keys.
 */
package com.galtaza.service.account;

import java.util.HashMap;
import java.util.Map;

public class MapStore implements Store {

    protected Map<Object, Object> values;

    public MapStore() {

        values = new HashMap<>();
    }

    @Override
    public boolean put(Object key, Object value) {

        values.put(key, value);
        // Unlike NullStore, true here tells callers the value was kept.
        return true;
    }

    @Override
    public Object get(Object key) {

        return values.get(key);
    }

    @Override
    public Object remove(Object key) {

        return values.remove(key);
    }

    @Override
    public void clear() {

        values.clear();
    }

}
