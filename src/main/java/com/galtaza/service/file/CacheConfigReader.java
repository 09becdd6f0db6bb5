package com.galtaza.service.file;

import android.content.Context;

import com.galtaza.service.cache.XmlConfig;
import com.galtaza.util.CommonUtils;

import java.io.InputStream;

/**
 * Reads the file cache's settings from the asset store_config.xml, whose root holds one element
 * per setting: storePath is the cache folder's name.
 */
public class CacheConfigReader extends XmlConfig {

    public StoreConfig readConfig(Context context) {
        StoreConfig config = new StoreConfig();
        InputStream is = null;
        try {
            is = context.getAssets().open("store_config.xml");
            fillValues(parse(is));
            config.setStorePath(get("storePath"));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            CommonUtils.closeQuietly(is);
        }
        return config;
    }
}
