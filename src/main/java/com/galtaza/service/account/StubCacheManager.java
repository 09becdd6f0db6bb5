/*
 * CacheManager that does nothing: getStore, removeStore and loadText return null, so callers must
 * check for null rather than expect a NullStore.
 */
package com.galtaza.service.account;

import android.content.Context;

public class StubCacheManager implements CacheManager {

    @Override
    public Store getStore(Object key) {

        return null;
    }

    @Override
    public Store removeStore(Object key) {

        return null;
    }

    @Override
    public void clear() {

    }

    @Override
    public String loadText(Context context, StringBuilder url) {

        return null;
    }

}
