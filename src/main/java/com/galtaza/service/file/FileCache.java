/*
 * Stores cache files in a folder on external storage when it is available, otherwise in the app's
 * internal files directory, and looks them up on external storage first, then internally.
 * initialize must run before any other call: it sets the shared context, reads the configured
 * folder name and storage roots, creates both folders, registers a media receiver and then fetches
 * the FileCacheTracker used as the index. Chunked writes go through writeBytes, which keeps one
 * open stream per full path in openStreams until closeStream. checkAndWrite asks the tracker for
 * room before each chunk. The static cachable flag blocks every write method once a write fails,
 * until the media receiver or setCachable turns it back on.
 */
package com.galtaza.service.file;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;

import com.galtaza.log.Logger;
import com.galtaza.service.ServiceLocator;
import com.galtaza.util.CommonUtils;
import com.galtaza.util.FileNameUtil;
import com.galtaza.util.NetUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 文件缓存 文件存储的核心类
 */
public class FileCache{

    /**
     * Shared by every instance and set only by initialize; the path builders read its package
     * name, so they need initialize to have run first.
     */
    protected static Context appContext;

    /**
     * 缓存文件所在路径
     */
    protected static String cacheFolder = "";
    /**
     * 文件存储盘符（SD卡）
     */
    protected static String sdRoot;
    /**
     * 文件存储盘符（内存）
     */
    protected static String ramRoot;

    /**
     * Static, so one failed write switches off writeBytes, saveObject and saveBitmap for every
     * instance until setCachable(true) or a media broadcast resets it.
     */
    protected static boolean cachable = true;

    /**
     * Keyed by the full SD or RAM path rather than the file name, so writeBytes can append later
     * chunks to the stream it opened for the first one.
     */
    protected Map<String, OutputStream> openStreams = new HashMap<String, OutputStream>();

    /**
     * Built once by getSdFilePath or getRamFilePath on first use and reused for every later call.
     */
    protected String sdCacheDir;
    protected String ramCacheDir;

    /**
     * Tracks per-file sizes and the cache total; write paths report lengths to it and
     * checkAndWrite asks it to free space.
     */
    protected FileCacheTracker index;
    
    /**
     * purgeUnused checks this before each file and stops early once it is false.
     */
    private boolean appRunning;

    /**
     * SD卡状态变化时重新启用缓存并重建目录
     */
    private final BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any of the registered media actions, including removal, re-enables writing,
            // recreates the folders and reloads the index.
            FileCache.cachable = true;
            ensureCacheDirs();
            index.load();
        }
    };

    /**
     * Needs appContext, so it can only run after initialize has stored the context.
     */
    public void loadConfig() {
        StoreConfig config = new CacheConfigReader().readConfig(appContext);

        cacheFolder = config.getStorePath();
        // sdRoot ends with a slash, so the path builders append "Android/data/..." directly, while
        // ramRoot is joined with an explicit "/".
        sdRoot = Environment.getExternalStorageDirectory() + "/";
        ramRoot = appContext.getFilesDir().getPath();

        // create folders
        ensureCacheDirs();

        // 注册SD卡插拔广播
        registerMediaReceiver();
    }

    public boolean getCachable() {
        return cachable;
    }
    
    public static void setCachable(boolean cachable){
        FileCache.cachable=cachable;
    }

    public boolean getAppRunning() {
        return appRunning;
    }

    public void setAppRunning(boolean appRunning) {
        this.appRunning = appRunning;
    }

    /**
     * The context is stored first because loadConfig reads it; the index is fetched last, after
     * the folders exist.
     */
    public synchronized void initialize(Context ctx) throws Exception {
        FileCache.appContext = ctx;
        // The cache lives as long as the app's process, and purgeUnused works while it runs.
        appRunning = true;

        // get configuration
        loadConfig();

        // 初始化索引
        index = ServiceLocator.getInstance(ctx).getFileManager();
    }

    protected String getSdRoot() {
        return sdRoot;
    }

    protected String getRamRoot() {
        return ramRoot;
    }

    /**
     * Checks both locations with no suffix, so it is true when the file sits in either one.
     */
    public boolean exists(String fileName) {
        return getFile(fileName, null) != null;
    }

    /**
     * Returns null when the file is in neither location or can't be opened; the returned stream
     * holds a reference back to this cache and the caller must close it.
     */
    public InputStream openStream(String fileName) {
        File file = getFile(fileName, null);
        if (file != null) {
            try {
                CacheFileStream fileStream = new CacheFileStream(file);
                fileStream.fileCache = this;
                return fileStream;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The type is appended after the safe name, e.g. "a" with ".png" looks for toSafeName("a") +
     * ".png"; a null or empty type behaves like openStream.
     */
    public InputStream openStreamWithType(String fileName, String type) {
        File file = getFile(fileName, type);
        if (file != null) {
            try {
                CacheFileStream fileStream = new CacheFileStream(file);
                fileStream.fileCache = this;
                return fileStream;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Copies the stream through writeBytes, which reuses one open file stream across chunks, and
     * adds each chunk's length to the index. An IOException deletes the partial file and is
     * rethrown; the stream is closed in every case. An empty input never enters the loop, so
     * isSuccess stays false and the file and its record are removed.
     */
    public boolean writeStream(InputStream stream, String fileName) throws IOException {
        boolean isSuccess = false;
        try {
            byte[] tmpData = new byte[2048];
            // A 5000-byte input is read as 2048, 2048 and 904 bytes, giving three writeBytes calls
            // and three addFileLength calls.
            for (int len; (len = stream.read(tmpData)) != -1;) {
                isSuccess = writeBytes(tmpData, 0, len, fileName);
                if (!isSuccess) {
                    break;
                }
                index.addFileLength(fileName, len);
            }
        } catch (IOException e) {
            removeFile(fileName);
            throw e;
        } finally {
            closeStream(fileName);
        }
        // Only after the stream is closed is the outcome settled: success hands the file to the
        // tracker's tracking, failure drops both the record and the file.
        if (isSuccess) {
            index.removeRecordAndTrack(fileName);
        } else {
            index.removeRecord(fileName);
            removeFile(fileName);
        }
        return isSuccess;
    }

    /**
     * Write text to cache file.
     * 
     * @param text
     *            Text
     * @param fileName
     *            Cache file name
     * @return true, write success; otherwise, failed
     * @throws IOException
     */
    public boolean writeText(String text, String fileName) throws IOException {
        // Empty text returns false without touching disk, and a null text throws. The file always
        // goes to the SD path whatever the storage state, the index is not updated, and any write
        // error is printed and reported as false.
        if (text.length() < 1) {
            return false;
        }
        boolean result = false;
        String path = getSdFilePath(fileName);
        try {
            File file = new File(path);
            FileOutputStream s = new FileOutputStream(file);
            try {
                // Closing inside the try lets a failure on close reach the catch below;
                // closeQuietly in finally covers a failed write.
                s.write(text.getBytes());
                s.close();
            } finally {
                CommonUtils.closeQuietly(s);
            }

            result = true;
        } catch (Exception f) {
            f.printStackTrace();
        }
        return result;
    }

    /**
     * Serializes the object to the current write location. Any error closes both streams and
     * propagates, so reaching the lines after the try means the data was flushed.
     */
    public boolean saveObject(Object obj, String fileName) throws IOException {
        if (!cachable) {
            return false;
        }
        boolean isSuccess = false;
        OutputStream os = null;
        ObjectOutputStream sos = null;
        
        String path = getWritePath(fileName);
        try {
            os = new FileOutputStream(path);
            sos = new ObjectOutputStream(os);

            sos.writeObject(obj);
            sos.flush();
        } catch (Throwable t) {
            CommonUtils.closeQuietly(sos);
            CommonUtils.closeQuietly(os);
            throw t;
        }

        isSuccess = true;
            
        CommonUtils.closeQuietly(sos);
        CommonUtils.closeQuietly(os);
            
        // The length is read only after both streams are closed, so it counts every flushed byte.
        index.addFileLength(fileName, new File(path).length());
            
        index.removeRecord(fileName);

        if (!isSuccess) {
            cachable = false;
        }
        return isSuccess;
    }
    
    /**
     * Both paths are computed, but the SD one is used only when external storage is available at
     * this moment.
     */
    protected String getWritePath(String fileName){
        String fileSdPath = getSdFilePath(fileName);
        String fileRamPath = getRamFilePath(fileName);
        String path="";
        
        if (StorageUtils.isExternalStorageAvailable()) {
            path=fileSdPath;
        } else {
            path=fileRamPath;
        }
        return path;
    }

    /**
     * Writes the bitmap to the current write location without updating the index; a write error
     * propagates after the stream is closed.
     */
    public boolean saveBitmap(Bitmap bp, String fileName) throws IOException {
        if (!cachable) {
            return false;
        }
        boolean isSuccess = false;
        String path = getWritePath(fileName);
        OutputStream os = null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int options = 100;
        // PNG ignores the quality value, so this first pass is lossless; only the loop below
        // lowers quality, and it switches to JPEG to do so.
        bp.compress(Bitmap.CompressFormat.PNG, options, baos);

        /*
         * 如果是WIFI网络，那么图片最大300K，否则100K
         */
        int size = 100;
        if (NetUtils.isWifiConnected(appContext)) {
            size = 300;
        }
        // Integer division rounds down, so 103,423 bytes counts as 100 KB and passes the 100 KB
        // limit. A 450 KB PNG off Wi-Fi is recompressed as JPEG at 90, then 80 and so on until it
        // fits; at 0 the loop stops and the last result is written even if still too large.
        while (baos.toByteArray().length / 1024 > size && options > 0) {
            baos.reset(); // 重置baos即清空baos
            options -= 10;
            bp.compress(Bitmap.CompressFormat.JPEG, options, baos);
        }
        byte[] bitmapdata = baos.toByteArray();

        try {
            os = new FileOutputStream(path);
            os.write(bitmapdata);
            os.flush();
            isSuccess = true;
        } finally {
        	CommonUtils.closeQuietly(os);
        }

        if (!isSuccess) {
            cachable = false;
        }
        return isSuccess;
    }

    /**
     * Synchronized so that chunks of different files don't interleave while openStreams is read
     * and changed.
     */
    public synchronized boolean writeBytes(byte[] bytes, int start, int len, String fileName) throws IOException {
        boolean isSuccess = false;
        if (!cachable) {
            return false;
        }

        String sdPath = getSdFilePath(fileName);
        String ramPath = getRamFilePath(fileName);
        // An open SD stream is looked up first, then a RAM one, so a file keeps going to the
        // storage it started on even if availability changes mid-write.
        OutputStream os = openStreams.get(sdPath);
        
        String path=sdPath;
        if (os == null) {
            os = openStreams.get(ramPath);
            path=ramPath;
        }
        if (os == null) {
            if (StorageUtils.isExternalStorageAvailable()) {
                path=sdPath;
            } else {
                path=ramPath;
            }
            // Opening without append truncates any existing file at that path, so the first chunk
            // replaces earlier content.
            os = new FileOutputStream(path);
            openStreams.put(path, os);
        }
        // A false result marks the whole cache uncachable, so later writes return false at once.
        isSuccess = checkAndWrite(path, fileName, bytes, start, len, appContext, StorageUtils.getAvailableSpace(), os);
        if (!isSuccess) {
            cachable = false;
        }
        return isSuccess;
    }

    /**
     * With sdRoot "/sdcard/", folder "cache" and package p, the directory is
     * "/sdcard/Android/data/p/cache/" on API 8 and above, or "/sdcard/cache/" below it; the safe
     * name is then appended.
     */
    protected String getSdFilePath(String fileName) {
        if (sdCacheDir == null) {
            StringBuilder sb = new StringBuilder();
            if (Build.VERSION.SDK_INT >= 8) {
                String path = "Android/data/" + appContext.getPackageName() + "/";
                sb.append(sdRoot).append(path).append(cacheFolder).append("/");
            } else {
                sb.append(sdRoot).append(cacheFolder).append("/");
            }
            sdCacheDir = sb.toString();
        }

        return sdCacheDir + FileNameUtil.toSafeName(fileName);
    }

    /**
     * Gives ramRoot + "/" + cacheFolder + "/" + safe name.
     */
    protected String getRamFilePath(String fileName) {
        if (ramCacheDir == null) {
            StringBuilder sb = new StringBuilder();
            sb.append(ramRoot).append("/").append(cacheFolder).append("/");
            ramCacheDir = sb.toString();
        }
        return ramCacheDir + FileNameUtil.toSafeName(fileName);
    }

    /**
     * The SD key is tried only while external storage is available; otherwise, or when no SD
     * stream exists, the RAM key is removed and closed.
     */
    protected synchronized void closeStream(String fileName) {
        OutputStream os = null;

        if (StorageUtils.isExternalStorageAvailable()) {
            os = openStreams.remove(getSdFilePath(fileName));
        }

        if (os == null) {
            os = openStreams.remove(getRamFilePath(fileName));
        }

        if (os != null) {
        	CommonUtils.closeQuietly(os);
        }
    }

    /**
     * Writes straight to the current cache folder with no cachable check and no index update.
     */
    public void saveObjectInCache(Object model, String filename) throws IOException {
        String pathString = getCacheDirPath();
        StringBuilder sbFileName = new StringBuilder();
        sbFileName.append(pathString).append(FileNameUtil.toSafeName(filename));
        writeObjectFile(sbFileName.toString(), model);
    }

    /**
     * hasFile checks only the active storage, while openStream falls back to RAM. Any read or
     * class error is swallowed, so null means missing or unreadable.
     */
    public Object readObject(String filename) {
        Object data = null;
        InputStream fis = null;
        if (hasFile(filename)) {
            fis = openStream(filename);
        }

        ObjectInputStream objectstream;
        if (fis != null) {
            try {
                objectstream = new ObjectInputStream(fis);
                data = objectstream.readObject();
            } catch (Exception e) {
            	//ignore
            } finally {
            	CommonUtils.closeQuietly(fis);
            }
        }

        return data;
    }
    
    /**
     * Clear cache file.
     * 
     * @param fileName
     *            file name
     */
    public void removeFile(String fileName) {
    	File ioFile = null;
        StringBuilder sb = new StringBuilder();
        String name = FileNameUtil.toSafeName(fileName);

        if (StorageUtils.isExternalStorageAvailable()) {
            if (Build.VERSION.SDK_INT >= 8) {
                String path = "Android/data/" + appContext.getPackageName() + "/";
                sb.append(sdRoot).append(path).append(cacheFolder).append("/");
            } else {
                sb.append(sdRoot).append(cacheFolder).append("/");
            }
            sb.append(name);
        } else {
            sb.append(ramRoot).append("/").append(cacheFolder).append("/").append(name);
        }
        ioFile = new File(sb.toString());
        // The index record is touched only when a file was actually deleted; readObject returns
        // null when the saved index is missing or unreadable, and then the record stays.
        if (ioFile.exists() && ioFile.delete()) {
            // 本地存有索引对象且总大小不小于0时，删除对应记录
            FileCacheIndex sortList = (FileCacheIndex) readObject("fileSeiralInfo");
            if (sortList != null && sortList.total >= 0) {
                index.deleteRecord(fileName);
            }
        }
    }

    /**
     * Create file.
     * 
     * @param fileName
     *            file name
     * @return file
     */
    protected File createFile(String fileName) throws IOException {
        String name = FileNameUtil.toSafeName(fileName);
        File newFile = new File(getCacheDirPath() + name);
        if (newFile.exists()) {
            newFile.delete();
        }
        // An IOException here usually means the folder is missing, so the folders are recreated
        // and creation is retried once; a second failure propagates.
        try {
            newFile.createNewFile();
        } catch (IOException e) {
            // try again
            ensureCacheDirs();
            newFile.createNewFile();
        }

        return newFile;
    }

    /**
     * Returns false without writing when the tracker can't free room. IOExceptions propagate;
     * other exceptions are printed, and the result keeps its current value.
     */
    protected boolean checkAndWrite(String path,String fileName, byte[] data, int offset, int count,
            Context mContext, long availableSize, OutputStream output) throws IOException {
        boolean successFlag = true;
        int dataTotalSize = count;
        try {
            //计算当前缓存目录下的所有文件的总大小和指定的最大缓存空间
            long currentCacheSize = index.getTotalSize();
            // 50 << 20 is 52,428,800 bytes; with 52,000,000 cached and a 2048-byte chunk the sum
            // is 52,002,048, so no eviction is asked for unless availableSize is below 100.
            if (availableSize < 100 || dataTotalSize + currentCacheSize > 50 << 20) {
                if (!index.ensureSpace(dataTotalSize)) {
                    successFlag = false;
                }
            }
            if (successFlag) {
                output.write(data, offset, count);
            }
            // The flush runs even when the write was skipped.
            output.flush();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return successFlag;
    }

    /**
     * Write object to file.
     * @param path file path
     * @param model the object to write
     */
    protected void writeObjectFile(String path, Object model) throws IOException {
        OutputStream output = null;
        try {
            File newFile = new File(path);
            output = new FileOutputStream(newFile);
            ObjectOutputStream sos = new ObjectOutputStream(output);
            sos.writeObject(model);
            sos.flush();
            output.flush();
            sos.close();
        } catch (IOException e) {
            throw e;
        } catch (Exception f) {
            f.printStackTrace();
        } finally {
            if (output != null) {
                try {
                    // The stream may already be closed through sos.close; closing a
                    // FileOutputStream again has no effect.
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Open file stream.
     * @param path file path
     * @return the cache file stream, or null if the file stream can't be opened
     */
    protected InputStream openFileStream(String path) {
        CacheFileStream stream = null;
        try {
            stream = new CacheFileStream(path);
            stream.fileCache = this;
        } catch (FileNotFoundException ioe) {
            stream = null;
        }

        return stream;
    }

    /**
     * mkdirs also creates missing parents; its result is ignored, so the returned File may still
     * not exist.
     */
    protected File makeDirectory(String path) {
        File directory = new File(path);
        if (!directory.exists()) {
            directory.mkdirs();
        }

        return directory;
    }

    /**
     * check if a file which corresponding to the given file name exists.
     * 
     * @param fileName file name
     * @return true if the file exists
     */
    protected boolean hasFile(String fileName) {
        String safeName = FileNameUtil.toSafeName(fileName);
        StringBuilder sb = new StringBuilder();
        if (StorageUtils.isExternalStorageAvailable()) {
            if (Build.VERSION.SDK_INT >= 8) {
                String path = "Android/data/" + appContext.getPackageName() + "/";
                sb.append(sdRoot).append(path).append(cacheFolder).append("/");
            } else {
                sb.append(sdRoot).append(cacheFolder).append("/");
            }
            sb.append(safeName);
        } else {
            sb.append(ramRoot).append("/").append(cacheFolder).append("/").append(safeName);
        }
        File file = new File(sb.toString());
        return file.exists();
    }

    /**
     * The trailing slash lets callers append a safe name directly.
     */
    public String getCacheDirPath() {
        StringBuilder sb = new StringBuilder();
        if (StorageUtils.isExternalStorageAvailable()) {
            // check the platform
            if (Build.VERSION.SDK_INT >= 8) {
                String path = "Android/data/" + appContext.getPackageName() + "/";
                sb.append(sdRoot).append(path).append(cacheFolder).append("/");
            } else {
                sb.append(sdRoot).append(cacheFolder).append("/");
            }
        } else {
            sb.append(ramRoot).append("/").append(cacheFolder).append("/");
        }
        return sb.toString();
    }

    /**
     * get file for fileName.
     * 
     * @param fileName
     *            fileName
     * @return file
     */
    public File getFile(String fileName, String sufix) {
        String name;
        if (sufix == null || sufix.length() <= 0) {
            name = FileNameUtil.toSafeName(fileName);
        } else {
            name = FileNameUtil.toSafeName(fileName) + sufix;
        }
        StringBuilder sb = new StringBuilder();
        File ioFile = null;

        if (StorageUtils.isExternalStorageAvailable()) {
            if (Build.VERSION.SDK_INT >= 8) {
                String path = "Android/data/" + appContext.getPackageName() + "/";
                sb.append(sdRoot).append(path).append(cacheFolder).append("/");
            } else {
                sb.append(sdRoot).append(cacheFolder).append("/");
            }
            sb.append(name);
            ioFile = new File(sb.toString());
            if (ioFile.exists()) {
                return ioFile;
            }
        }

        // A fresh builder is needed because the SD path may already have been appended above.
        sb = new StringBuilder();
        sb.append(ramRoot).append("/").append(cacheFolder).append("/").append(name);
        ioFile = new File(sb.toString());
        if (ioFile.exists()) {
            return ioFile;
        }
        return null;
    }

    /**
     * Same two-step lookup as getFile with no suffix, but it returns the path string, or null when
     * the file is absent.
     */
    public String getFilePath(String fileName) {
        String name = FileNameUtil.toSafeName(fileName);
        StringBuilder sb = new StringBuilder();
        File ioFile = null;

        if (StorageUtils.isExternalStorageAvailable()) {
            if (Build.VERSION.SDK_INT >= 8) {
                String path = "Android/data/" + appContext.getPackageName() + "/";
                sb.append(sdRoot).append(path).append(cacheFolder).append("/");
            } else {
                sb.append(sdRoot).append(cacheFolder).append("/");
            }
            sb.append(name);
            ioFile = new File(sb.toString());
            if (ioFile.exists()) {
                return sb.toString();
            }
        }

        sb = new StringBuilder();
        sb.append(ramRoot).append("/").append(cacheFolder).append("/").append(name);
        ioFile = new File(sb.toString());
        if (ioFile.exists()) {
            return sb.toString();
        }
        return null;
    }

    /**
     * get file path for fileName.
     * @param fileName file name
     * @return file path
     */
    public String getFilePathWithType(String fileName, String sufix) {
        String name = FileNameUtil.toSafeName(fileName) + sufix;
        StringBuilder sb = new StringBuilder();
        File ioFile = null;
        if (StorageUtils.isExternalStorageAvailable()) {
            if (Build.VERSION.SDK_INT >= 8) {
                String path = "Android/data/" + appContext.getPackageName() + "/";
                sb.append(sdRoot).append(path).append(cacheFolder).append("/");
            } else {

                sb.append(sdRoot).append(cacheFolder).append("/");
            }
            sb.append(name);
            ioFile = new File(sb.toString());
            if (ioFile.exists()) {
                return sb.toString();
            }
        }

        sb = new StringBuilder();
        sb.append(ramRoot).append("/").append(cacheFolder).append("/").append(name);
        ioFile = new File(sb.toString());
        if (ioFile.exists()) {
            return sb.toString();
        }
        return null;
    }

    /**
     * Builds the path on the currently active storage and creates an empty file there if none
     * exists; creation errors are ignored, so the path is returned even if no file was made.
     */
    public String createFilePath(String fileName, String type) {
        String name;
        if (type == null || type.length() <= 0) {
            name = FileNameUtil.toSafeName(fileName);
        } else {
            name = FileNameUtil.toSafeName(fileName) + type;
        }
        StringBuilder sb = new StringBuilder();

        if (StorageUtils.isExternalStorageAvailable()) {
            if (Build.VERSION.SDK_INT >= 8) {
                String path = "Android/data/" + appContext.getPackageName() + "/";
                sb.append(sdRoot).append(path).append(cacheFolder).append("/");
            } else {
                sb.append(sdRoot).append(cacheFolder).append("/");
            }
            sb.append(name);
        } else {
            sb = new StringBuilder();
            sb.append(ramRoot).append("/").append(cacheFolder).append("/").append(name);
        }
        File ioFile = null;
        try {
            ioFile = new File(sb.toString());
            if (!ioFile.exists()) {
                ioFile.createNewFile();
            }
        } catch (Exception e) {
        }
        return sb.toString();
    }

    /**
     * The RAM folder is created in every case, so writes still have a directory when external
     * storage is unavailable.
     */
    protected void ensureCacheDirs() {
        StringBuilder builder = new StringBuilder();
        StringBuilder builderForRmv = new StringBuilder();
        if (StorageUtils.isExternalStorageAvailable()) {
            if (Build.VERSION.SDK_INT >= 8) {
                String path = "Android/data/" + appContext.getPackageName() + "/";
                builder.append(sdRoot).append(path).append(cacheFolder);
            } else {
                builder.append(sdRoot).append(cacheFolder);
            }

            makeDirectory(builderForRmv.toString());
            makeDirectory(builder.toString());
        }

        builder = new StringBuilder();
        builderForRmv = new StringBuilder();
        builder.append(ramRoot).append("/").append(cacheFolder);
        makeDirectory(builderForRmv.toString());
        makeDirectory(builder.toString());
    }

    /**
     * 注册SD卡媒体状态接收器
     */
    private void registerMediaReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        // Media intents carry a file: URI for the mount point, and a filter without a data scheme
        // would not match them.
        filter.addDataScheme("file");
        appContext.registerReceiver(mediaReceiver, filter);
    }

    /**
     * Empties only the folder on the currently active storage without updating the index;
     * File.delete fails on non-empty subfolders, so they remain.
     */
    public void clearCache() {
        File ioFile = null;
        StringBuilder sb = new StringBuilder();

        if (StorageUtils.isExternalStorageAvailable()) {
            if (Build.VERSION.SDK_INT >= 8) {
                String path = "Android/data/" + appContext.getPackageName() + "/";
                sb.append(sdRoot).append(path).append(cacheFolder);
            } else {
                sb.append(sdRoot).append(cacheFolder);
            }

        } else {
            sb.append(ramRoot).append("/").append(cacheFolder);
        }
        ioFile = new File(sb.toString());
        if (ioFile.isDirectory()) {
            File[] contents = ioFile.listFiles();
            if (contents != null && contents.length > 0) {
                for (int i = 0; i < contents.length; i++) {
                    File f = contents[i];
                    f.delete();
                }
            }
        }
    }

    /**
     * delete some unused files for space.
     */
    public void purgeUnused() {
        synchronized (this) {
            try {
                File ioFile = null;
                StringBuilder sb = new StringBuilder();
                if (StorageUtils.isExternalStorageAvailable()) {
                    if (Build.VERSION.SDK_INT >= 8) {
                        String path = "Android/data/" + appContext.getPackageName() + "/";
                        sb.append(sdRoot).append(path).append(cacheFolder);
                    } else {
                        sb.append(sdRoot).append(cacheFolder);
                    }
                } else {
                    sb.append(ramRoot).append("/").append(cacheFolder);
                }
                ioFile = new File(sb.toString());
                // 判断是否为文件目录
                if (ioFile.isDirectory()) {
                    // 得到文件目录下的所有文件
                    File[] list = ioFile.listFiles();
                    File fileTmp;
                    FileRecord<String> trackInfo;
                    if (list != null && list.length > 0) {
                        boolean recordExist = false;
                        int count = 0;
                        for (int i = 0; i < list.length; i++) {
                            if (!appRunning) {
                                break;
                            }
                            fileTmp = list[i];
                            String name = fileTmp.getName();
                            // 序列化文件名不删除
                            if (name.equals(FileNameUtil.toSafeName(index.indexKey))) {
                                continue;
                            }
                            recordExist = false;
                            List<FileRecord<String>> temp=new ArrayList<FileRecord<String>>();
                            // A copy of the records is taken for each file, and the inner loop
                            // walks that copy.
                            temp.addAll(index.records);
                            for (FileRecord<String> dr : temp) {
                                trackInfo = dr;
                                if (name.equals(FileNameUtil.toSafeName(trackInfo.fileName))) {
                                    recordExist = true;
                                    break;
                                }
                            }
                            // Kept files count too, so the pause comes after every 20 files
                            // examined, not 20 deleted.
                            count++;
                            if (!recordExist) {
                                fileTmp.delete();
                            }
                            if (count >= 20) {
                                synchronized (this) {
                                    try {
                                        Logger.warn("app-test", "wait 5 sec!");
                                        // wait releases this object's monitor, so synchronized
                                        // methods such as writeBytes can run during the pause; an
                                        // interrupt skips the reset of count, so the next file
                                        // pauses again.
                                        this.wait(5000);
                                        count = 0;
                                    } catch (InterruptedException e) {
                                    	//ignore
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * synchronized
     * rename file
     * @param oldFileName
     *            old file name
     * @param newFileName
     *            new file name
     */
    public synchronized void renameFile(String oldFileName, String newFileName, String format) {
        File oldName = getFile(oldFileName, format);
        String newNamePath = createFilePath(newFileName, format);
        if (oldName != null) {
            File newName = new File(newNamePath);
            oldName.renameTo(newName);
        }
    }

}
