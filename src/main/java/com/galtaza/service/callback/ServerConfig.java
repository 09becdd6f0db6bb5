/*
 * Loads the backend server settings from a named file into public fields. XmlConfig parses the
 * file into key/value pairs; each host and path is then copied as text and each port converted
 * with CommonUtils.toInt. Five servers are covered, each as a host, a port and a path.
 */
package com.galtaza.service.callback;

import android.content.Context;

import com.galtaza.service.cache.XmlConfig;
import com.galtaza.util.CommonUtils;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Hosts, ports and paths of the backend's servers, read from one of the http_config*.xml settings
 * files in the same element-per-key form as common.xml. A path left out stays null.
 */
public class ServerConfig extends XmlConfig {
    public String host;
    public int port;
    public String basePath;
    public String adHost;
    public int adPort;
    public String adPath;
    public String locationHost;
    public int locationPort;
    public String locationPath;
    public String imageHost;
    public int imagePort;
    public String imagePath;
    public String daliHost;
    public int daliPort;
    public String daliPath;

    public void load(Context context, String fileName) throws Exception {
        // The file is opened from the path CommonUtils.getFilePath builds. An open or parse
        // failure reaches the caller as an exception.
        InputStream is = new FileInputStream(CommonUtils.getFilePath(fileName, context));
        try {
            fillValues(parse(is));
        } finally {
            CommonUtils.closeQuietly(is);
        }
        // Fields are assigned only after parsing succeeds, so on failure they keep their earlier
        // values.
        host = get("host");
        port = CommonUtils.toInt(get("port"));
        basePath = get("basePath");
        adHost = get("adHost");
        adPort = CommonUtils.toInt(get("adPort"));
        adPath = get("adPath");
        locationHost = get("locationHost");
        locationPort = CommonUtils.toInt(get("locationPort"));
        locationPath = get("locationPath");
        imageHost = get("imageHost");
        imagePort = CommonUtils.toInt(get("imagePort"));
        imagePath = get("imagePath");
        daliHost = get("daliHost");
        daliPort = CommonUtils.toInt(get("daliPort"));
        daliPath = get("daliPath");
    }
}
