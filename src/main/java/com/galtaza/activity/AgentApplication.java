/*
 * Application object holding process-wide state: static unread counters, sound, vibration and
 * foreground flags, and two lists of activities that can be finished as groups. On creation it
 * registers a battery-change receiver and starts the crash handler. BaseActivity adds each screen
 * that needs login to the first list and removes it in finish(boolean). showOfflineLayer finishes
 * that whole list when the user is forced out.
 */
package com.galtaza.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;

import com.baidu.frontia.FrontiaApplication;
import com.galtaza.service.SystemEventReceiver;

import java.util.ArrayList;
import java.util.List;

public class AgentApplication extends FrontiaApplication {
	public static final String SETTING_SOUND_KEY = "setting_sound_off_on";
	public static long totalCount = 0;
	public static long newsCount = 0;
	public static boolean foreground = true;
	public static boolean soundOn = true;
	public static boolean vibrateOn = true;
	/**
	 * Activities closed together by finishAllActivities; addActivity skips an activity that is
	 * already in the list.
	 */
	public List<Activity> activities = new ArrayList<Activity>();
	public List<Activity> otherActivities = new ArrayList<Activity>();
	public Activity currentActivity;

	@Override
	public void onCreate() {
		super.onCreate();
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver also gets the last battery
		// state as soon as it is registered.
		registerBatteryReceiver();
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());
	}

	public void registerBatteryReceiver() {
		IntentFilter intentFilter = new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED);
		SystemEventReceiver systemEventReceiver = new SystemEventReceiver();
		registerReceiver(systemEventReceiver, intentFilter);
	}

	/**
	 * 关闭当前最上面的activity
	 */
	public void finishCurrentActivity() {
		if (currentActivity != null) {
			currentActivity.finish();
			currentActivity = null;
		}
	}

	/**
	 * 添加需要再关闭程序时 finish的Activity
	 */
	public void addActivity(Activity activity) {
		if (activities != null && !activities.contains(activity)) {
			activities.add(activity);
		}
	}

	/**
	 * 关闭所有已添加的activity
	 */
	public void finishAllActivities() {
		if (activities != null && activities.size() > 0) {
			for (Activity activity : activities) {
				if (activity != null) {
					activity.finish();
				}
			}
			// The list is cleared after the loop, not inside it, so the for-each iteration never
			// sees the list change under it.
			activities.clear();
		}

	}

	/**
	 * 添加另一组activity
	 */
	public void addOtherActivity(Activity activity) {
		if (otherActivities != null && !otherActivities.contains(activity)) {
			otherActivities.add(activity);
		}
	}

	/**
	 * 关闭另一组的所有activity
	 */
	public void finishOtherActivities() {
		if (otherActivities != null && otherActivities.size() > 0) {
			for (Activity activity : otherActivities) {
				if (activity != null) {
					activity.finish();
				}
			}
			otherActivities.clear();
		}
	}

	/**
	 * 删除不需要的activity
	 */
	public void removeActivity(Activity activity) {
		// An activity may be in both lists, so it is removed from each one on its own.
		if (otherActivities != null && otherActivities.contains(activity)) {
			otherActivities.remove(activity);
		}
		if (activities != null && activities.contains(activity)) {
			activities.remove(activity);
		}
	}

	/** 重置计数器 */
	public void resetCounters() {
		// soundOn goes back to true, while vibrateOn keeps its current value.
		totalCount = 0;
		newsCount = 0;
		soundOn = true;
	}

}
