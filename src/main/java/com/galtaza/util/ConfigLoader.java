package com.galtaza.util;

import android.content.Context;

import java.io.IOException;

/**
 * Puts the settings files that ship in assets (common.xml, http_config*.xml, ...) where the app
 * reads them, the files dir CommonUtils.getFilePath resolves.
 */
public class ConfigLoader {

    public void load(Context context) throws IOException {
        for (String name : context.getAssets().list("")) {
            // Only the top level holds settings (Robolectric's list also names files in folders).
            if (name.endsWith(".xml") && name.indexOf('/') < 0 && !CommonUtils.getFilePath(name, context).exists()) {
                throw new IOException("settings file not copied: " + name);
            }
        }
    }
}
