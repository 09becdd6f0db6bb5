/*
 * Downloads a URL with AsyncHttpClient and stores the body in FileCache, using the URL as the
 * cache file name. initialize must run first to obtain the shared cache and a client.
 */
package com.galtaza.service.file;

import android.content.Context;
import android.util.Log;

import com.galtaza.service.ServiceLocator;
import com.galtaza.util.CommonUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import org.apache.http.Header;

public class FileDownloader {
    protected Context context;

    protected FileCache cache;

    protected AsyncHttpClient httpClient;

    public void initialize(Context ctx) {
        context = ctx;
        cache = ServiceLocator.getInstance(ctx).getFileStore();
        httpClient = new AsyncHttpClient();
    }

    /**
     * Cancels the client's pending requests tied to this context, allowing running ones to be
     * interrupted.
     */
    public void handleFileRequest(String url, final StreamReader fileRequester) {
        httpClient.cancelRequests(context, true);
    }

    /**
     * 下载文件并写入缓存
     * 
     * @param url
     */
    public void downloadFile(final String url) {
        // Skips the request when the file is cached already, the URL is empty, or external storage
        // is unavailable.
        File downFile = cache.getFile(url, null);
        if (downFile == null
                && !CommonUtils.isEmpty(url) && StorageUtils.isExternalStorageAvailable()) {
            httpClient.get(url, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                }

                @Override
                public void onFinish() {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headerz, byte[] binaryData) {
                    // The whole body is held in memory; writeStream then writes it in 2048-byte
                    // chunks, and failures are only printed.
                    InputStream is = new ByteArrayInputStream(binaryData);
                    try {
                        Log.i("dev-test", "handleFile---下载文件成功--" + url);
                        cache.writeStream(is, url);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onRetry() {
                }
            });
        }

    }
}
