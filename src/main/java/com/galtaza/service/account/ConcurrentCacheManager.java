/*
 * Keeps one MapStore per key, creating it on first request, and reads cached text for a request
 * URL through the file cache that ServiceLocator provides. getStore and removeStore share the
 * stores map, while loadText touches no map state.
 */
package com.galtaza.service.account;

import android.content.Context;

import com.galtaza.service.ServiceLocator;
import com.galtaza.service.callback.HttpRequestSender;
import com.galtaza.service.file.FileCache;
import com.galtaza.util.CommonUtils;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConcurrentCacheManager implements CacheManager {

    /**
     * Key to store, held in a ConcurrentHashMap so that the unlocked first lookup in getStore sees
     * stores that other threads have put.
     */
    protected Map<Object, Store> stores;

    public ConcurrentCacheManager() {

        stores = new ConcurrentHashMap<>();
    }

    @Override
    public Store getStore(Object key) {

        Store store = stores.get(key);
        // The second lookup inside the lock stops two threads that both missed from each creating
        // a store for the same key, so all callers share one instance.
        if (store == null) {
            synchronized (stores) {
                store = stores.get(key);
                if (store == null) {
                    store = new MapStore();
                    stores.put(key, store);
                }
            }
        }
        return store;
    }

    @Override
    public Store removeStore(Object key) {

        return stores.remove(key);
    }

    @Override
    public void clear() {

        stores.clear();
    }

    @Override
    public String loadText(Context context, StringBuilder url) {

        try {
            HttpRequestSender session = ServiceLocator.getInstance(context).getHttpSession();
            FileCache cache = ServiceLocator.getInstance(context).getFileStore();
            // The key is the session URL prefix followed by url, and String.valueOf turns a null
            // prefix into "null". With prefix "p/" and url "a=1" the key is "p/a=1".
            StringBuilder lookupKey = new StringBuilder(String.valueOf(session.getUrlPrefix()));
            lookupKey.append(url.toString());
            InputStream in = cache.openStream(lookupKey.toString());
            String value = null;
            if (in != null) {
                byte[] buffer = CommonUtils.readBytes(in);
                value = new String(buffer);
            }
            return value;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
