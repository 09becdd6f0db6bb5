package com.galtaza.service.file;

import android.content.Context;
import android.util.Log;

import com.galtaza.service.ServiceLocator;
import com.galtaza.util.CommonUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import org.apache.http.Header;

public class FileDownloader {
    protected Context context;

    protected FileCache cache;

    protected com.b.a.a.a_2 httpClient;

    public void initialize(Context ctx) {
        context = ctx;
        cache = ServiceLocator.getInstance(ctx).getFileStore();
        httpClient = new com.b.a.a.a_2();
    }

    public void handleFileRequest(String url, final StreamReader fileRequester) {
        httpClient.a(context, true);
    }

    /**
     * 下载文件并写入缓存
     * 
     * @param url
     */
    public void downloadFile(final String url) {
        File downFile = cache.getFile(url, null);
        if (downFile == null
                && !CommonUtils.isEmpty(url) && StorageUtils.isExternalStorageAvailable()) {
            httpClient.b(url, new com.b.a.a.c() {
                @Override
                public void a() {
                }

                @Override
                public void b() {
                }

                @Override
                public void a(int statusCode, Header[] headerz, byte[] binaryData) {
                    InputStream is = new ByteArrayInputStream(binaryData);
                    try {
                        Log.i("dev-test", "handleFile---下载文件成功--" + url);
                        cache.writeStream(is, url);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void c() {
                }
            });
        }

    }
}
