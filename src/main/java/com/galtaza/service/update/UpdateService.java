/*
 * Runs as a started, unbound service: onStartCommand reads the url extra, and a worker thread
 * streams the download into update.apk, then launches the system installer on that file. Each
 * start stops itself by its own startId when its thread ends, whether or not the download failed.
 */
package com.galtaza.service.update;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.galtaza.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new version's package from the "url" extra in the background, then hands it to
 * the system installer and stops.
 */
public class UpdateService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final String url = intent == null ? null : intent.getStringExtra("url");
		if (url == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// getExternalCacheDir gives null when external storage is unavailable, so the
					// internal cache dir is the fallback.
					File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
					File apk = new File(dir, "update.apk");
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					try {
						InputStream in = conn.getInputStream();
						try {
							OutputStream out = new FileOutputStream(apk);
							try {
								byte[] buffer = new byte[8192];
								for (int n; (n = in.read(buffer)) != -1;) {
									out.write(buffer, 0, n);
								}
							} finally {
								out.close();
							}
						} finally {
							in.close();
						}
					} finally {
						conn.disconnect();
					}
					Intent install = new Intent(Intent.ACTION_VIEW);
					install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
					install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(install);
				} catch (Exception e) {
					Logger.warn("dev-test", "update download failed: " + e);
				} finally {
					// stopSelf with this startId stops the service only if no later start has
					// arrived, so an overlapping download keeps it running.
					stopSelf(startId);
				}
			}
		}).start();
		return START_NOT_STICKY;
	}
}
