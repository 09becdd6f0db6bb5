package com.galtaza.service.file;

import android.os.Environment;
import android.os.StatFs;

/**
 * State and free space of the external storage (SD card), where the file cache lives when it is
 * mounted.
 */
public class StorageUtils {

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Free space on the external storage in MB, 0 when it is not mounted.
     */
    public static long getAvailableSpace() {
        if (!isExternalStorageAvailable()) {
            return 0;
        }
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return stat.getAvailableBytes() >> 20;
    }

    /**
     * Free space on the external storage in GB.
     */
    public static double getAvailableStorageGb() {
        return getAvailableSpace() / 1024d;
    }
}
