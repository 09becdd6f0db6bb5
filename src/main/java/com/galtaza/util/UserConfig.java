/*
 * Stores small per-user settings in a SharedPreferences file named user_config_ plus the uid of
 * the profile from ServiceLocator's ProfileManager, so each profile keeps its own values. When
 * getProfile() is null, getters return false, an empty string or 0 and setters store nothing. The
 * two Default methods instead use the app-wide default preferences, which do not depend on a
 * profile.
 */
package com.galtaza.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galtaza.service.ServiceLocator;
import com.galtaza.service.login.ProfileManager;

public class UserConfig {

	/**
	 * The uid is read at each call, so after a profile change the same key reads a different file.
	 */
	public static boolean getUserBoolean( Context context, String key ) {
		boolean function = false;
		ProfileManager infoProvider = ServiceLocator.getInstance(context).getUserInfoProvider();
		if ( infoProvider.getProfile() != null ) {
			String filename = "user_config_" + infoProvider.getProfile().uid;
			// Mode 0 is Context.MODE_PRIVATE.
			SharedPreferences settings = context.getSharedPreferences( filename , 0);
			function = settings.getBoolean(key, false);
		}
		return function;
	}
	
	/**
	 * Writes are dropped without any signal when there is no profile, so a later get returns
	 * false.
	 */
	public static void putUserBoolean( Context context, String key, boolean function ) {
		ProfileManager infoProvider = ServiceLocator.getInstance(context).getUserInfoProvider();
		if ( infoProvider.getProfile() != null ) {
			String filename = "user_config_" + infoProvider.getProfile().uid;
			SharedPreferences settings = context.getSharedPreferences( filename , 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(key, function);
			// commit() writes synchronously on the calling thread, and its boolean result is
			// ignored here.
			editor.commit();
		}
	}
	
	/**
	 * Uses the same file and no-profile rule as putUserBoolean, storing a String.
	 */
	public static void putUserString( Context context, String key, String version ) {
		ProfileManager infoProvider = ServiceLocator.getInstance(context).getUserInfoProvider();
		if ( infoProvider.getProfile() != null ) {
			String filename = "user_config_" + infoProvider.getProfile().uid;
			SharedPreferences settings = context.getSharedPreferences( filename , 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(key, version);
			editor.commit();
		}
	}
	
	/**
	 * A missing key and a missing profile both give an empty string.
	 */
	public static String getUserString( Context context, String key ) {
		String version = "";
		ProfileManager infoProvider = ServiceLocator.getInstance(context).getUserInfoProvider();
		if ( infoProvider.getProfile() != null ) {
			String filename = "user_config_" + infoProvider.getProfile().uid;
			SharedPreferences settings = context.getSharedPreferences( filename , 0);
			version = settings.getString(key, "");
		}
		return version;
	}

	/**
	 * Uses the same file and no-profile rule as the other setters, storing a long.
	 */
	public static void putUserLong( Context context, String key, long version ) {
		ProfileManager infoProvider = ServiceLocator.getInstance(context).getUserInfoProvider();
		if ( infoProvider.getProfile() != null ) {
			String filename = "user_config_" + infoProvider.getProfile().uid;
			SharedPreferences settings = context.getSharedPreferences( filename , 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong(key, version);
			editor.commit();
		}
	}
	
	/**
	 * 0 is returned both for an absent key and when there is no profile, so a stored 0 can't be
	 * told apart from either.
	 */
	public static long getUserLong( Context context, String key ) {
		long version = 0;
		ProfileManager infoProvider = ServiceLocator.getInstance(context).getUserInfoProvider();
		if ( infoProvider.getProfile() != null ) {
			String filename = "user_config_" + infoProvider.getProfile().uid;
			SharedPreferences settings = context.getSharedPreferences( filename , 0);
			version = settings.getLong(key, 0);
		}
		return version;
	}

	/**
	 * Uses the default preferences file, so the value is shared by every profile and is written
	 * even when none is loaded.
	 */
	public static void putDefaultBoolean( Context context, String key, boolean function ) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(key, function);
		editor.commit();
	}
	
	/**
	 * Returns false when the key was never written.
	 */
	public static boolean getDefaultBoolean( Context context, String key ) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		boolean version = settings.getBoolean(key, false);
		return version;
	}

    }
