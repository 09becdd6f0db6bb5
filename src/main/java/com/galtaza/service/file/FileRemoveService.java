/*
 * Background Android service that prunes stored files and reschedules itself. On each creation it
 * cancels any pending alarm for itself. If a profile is logged in, it arms a wake-up alarm for
 * DateUtils.getMillisAtNoonAfterDays(1). It then runs the file store's purgeUnused on a worker
 * thread, and the main-thread handler stops the service afterwards. It does not support binding.
 */
package com.galtaza.service.file;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.galtaza.service.ServiceLocator;
import com.galtaza.service.login.ProfileManager;
import com.galtaza.util.DateUtils;

public class FileRemoveService  extends Service {

	protected ProfileManager userStore;
	protected static final int MSG_STOP = 1;
	
	Context context =this;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate(){
		
		// Cancelling first ensures at most one alarm is pending, since the intent and request code
		// 0 here match those used when arming.
		cancelAlarm();
		
		userStore = ServiceLocator.getInstance(this.getApplicationContext()).getUserInfoProvider();
		
		if (userStore != null && userStore.getProfile() != null) {
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			Intent i = new Intent(this, FileRemoveService.class);
			PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
			am.set(AlarmManager.RTC_WAKEUP, DateUtils.getMillisAtNoonAfterDays(1), pi);
		}
		new Thread(new Runnable() {
            @Override
            public void run() {
            	FileCache fs = ServiceLocator.getInstance(context).getFileStore();
            	fs.purgeUnused();
            	// stopSelf is posted to the handler instead of being called on the worker thread.
            	handler.sendEmptyMessage(MSG_STOP);
            }
        }).start();
	}
	public void cancelAlarm(){
		// The PendingIntent must be built exactly like the one set in onCreate, or
		// AlarmManager.cancel will not match it.
		Intent intent = new Intent(this, FileRemoveService.class);
		PendingIntent sender = PendingIntent.getService(this, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmManager.cancel(sender);
	}
	
	
	protected Handler handler = new Handler() {
	    	
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case MSG_STOP:
						FileRemoveService.this.stopSelf();
					default:
						break;
					}
				}
	 };
}
