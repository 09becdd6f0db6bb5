package com.galtaza.util;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.text.InputFilter;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.galtaza.R;
import com.galtaza.service.CommonEventNames;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.file.VolleyImageLoader;
import com.galtaza.service.login.ProfileManager;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashMap;

/**
 * 通用工具类: strings and numbers, streams, device and app facts, toasts and dialogs, soft input,
 * rows of views, broadcasts.
 */
public class CommonUtils {

	/** Ad banners are 640 x 100. */
	private static final int AD_WIDTH = 640;
	private static final int AD_HEIGHT = 100;

	private static Context appContext;

	/**
	 * Keeps the application context, so later toasts outlive the screen that asked for them.
	 */
	public static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	/**
	 * null and "" are empty; whitespace is not.
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static int getLength(String str) {
		return str == null ? 0 : str.length();
	}

	/**
	 * null or a value that is not a whole number gives 0.
	 */
	public static int toInt(String str) {
		try {
			return Integer.parseInt(str);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * null or a value that is not a whole number gives 0.
	 */
	public static long toLong(String str) {
		try {
			return Long.parseLong(str);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * 11 digits, starting with 1 and a second digit of 3 to 9.
	 */
	public static boolean isMobileNumber(String str) {
		return str != null && str.matches("1[3-9]\\d{9}");
	}

	public static boolean isValidEmail(String str) {
		return str != null && str.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	}

	/**
	 * Removes every HTML tag, e.g. "<b>hi</b><br/>" gives "hi". Escaped text such as "&lt;br/&gt;"
	 * or "&quot;" is left for the caller.
	 */
	public static String filterHtml(String str) {
		return stripTags(str, null);
	}

	/**
	 * Removes the tags named in tagNames (comma-separated, e.g. "a,img"), opening and closing,
	 * keeping the text between them. null or "" names every tag.
	 */
	public static String stripTags(String str, String tagNames) {
		if (str == null) {
			return null;
		}
		String names = isEmpty(tagNames) ? "[a-zA-Z][\\w-]*" : "(?:" + tagNames.replace(',', '|') + ")";
		return str.replaceAll("(?i)</?" + names + "\\b[^>]*>", "");
	}

	/**
	 * A distance in metres as kilometres with the given number of decimals, e.g. 2345 and 1 give
	 * "2.3". The default locale picks the decimal mark.
	 */
	public static String formatDistance(int metres, int decimals) {
		return String.format("%." + decimals + "f", metres / 1000f);
	}

	/**
	 * The time as DateUtils' friendly text ("5分钟前", "今天 08:30"...). time is a Unix time in
	 * seconds, as the server sends it, or in milliseconds.
	 */
	public static String formatTime(Context context, String time) {
		long millis = toLong(time);
		if (millis < 100000000000L) {
			millis *= 1000;
		}
		return DateUtils.getFriendlyTime(DateUtils.formatDateWithPattern(new Date(millis), DateUtils.dateTimeFormat),
				context);
	}

	/**
	 * The name shown for a system sender: 10001 is the net police, 10002 customer service, any
	 * other uid the administrator.
	 */
	public static String getNickByUid(int uid) {
		switch (uid) {
		case 10001:
			return "爱真心网警";
		case 10002:
			return "爱真心客服";
		default:
			return "爱真心管理员";
		}
	}

	/**
	 * Reads the stream to its end; the caller closes it.
	 */
	public static byte[] readBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}

	/**
	 * Decodes UTF-8, the charset of the server's replies.
	 */
	public static String bytesToString(byte[] data) {
		return new String(data, Charset.forName("UTF-8"));
	}

	/**
	 * Closes c if it is not null; an IOException is only printed.
	 */
	public static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The file of that name in the app's files folder. On first use it is copied there from the
	 * asset of the same name, if there is one.
	 */
	public static File getFilePath(String fileName, Context context) {
		File file = new File(context.getFilesDir(), fileName);
		if (!file.exists()) {
			InputStream in = null;
			OutputStream out = null;
			try {
				in = context.getAssets().open(fileName);
				out = new FileOutputStream(file);
				out.write(readBytes(in));
			} catch (IOException e) {
				file.delete();
			} finally {
				closeQuietly(in);
				closeQuietly(out);
			}
		}
		return file;
	}

	/**
	 * The tag database (table tags: id, tag, type, chk, count), from the tags.db asset when one
	 * ships, otherwise empty.
	 */
	public static SQLiteDatabase getDatabase(Context context) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(getFilePath("tags.db", context), null);
		db.execSQL("CREATE TABLE IF NOT EXISTS tags (id INTEGER PRIMARY KEY, tag TEXT, type TEXT, "
				+ "chk INTEGER, count INTEGER)");
		return db;
	}

	/**
	 * Bytes the heap can still grow by; a picked image larger than this is refused.
	 */
	public static long getAvailableMemory() {
		Runtime runtime = Runtime.getRuntime();
		return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getPhoneModel() {
		return Build.MODEL;
	}

	/**
	 * 0 when the package can't be read.
	 */
	public static int getVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? 0 : info.versionCode;
	}

	/**
	 * "" when the package can't be read.
	 */
	public static String getVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? "" : info.versionName;
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * The height of an ad banner shown across the screen's width.
	 */
	public static int getAdHeight(Context context) {
		return getScreenWidth(context) * AD_HEIGHT / AD_WIDTH;
	}

	/**
	 * The key of the ad image for this screen in the ad info: "img_720" from 720 pixels wide,
	 * otherwise "img_480".
	 */
	public static String getAdImageKey(Context context) {
		return getScreenWidth(context) >= 720 ? "img_720" : "img_480";
	}

	/**
	 * The side of a face shown as one of parts across the screen's width.
	 */
	public static int getFaceSize(Context context, int parts) {
		return getScreenWidth(context) / parts;
	}

	/**
	 * Whether the in-app variant is on for this build. flag lists, comma-separated, the channels
	 * it is on for, each with an optional lowest version code ("channel:version"); "*" stands for
	 * every channel. e.g. "100,205:30" is on for channel 100, and for 205 from version code 30.
	 */
	public static boolean isInAppAd(String flag, int versionCode, String channel) {
		if (isEmpty(flag)) {
			return false;
		}
		for (String entry : flag.split(",")) {
			String[] parts = entry.trim().split(":");
			boolean channelMatches = "*".equals(parts[0]) || parts[0].equals(channel);
			if (channelMatches && (parts.length < 2 || versionCode >= toInt(parts[1]))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Logs the user out on this device: no saved auto-login and no current profile, the HTTP
	 * session's user and chats dropped, push work stopped, the app's notifications cleared, and the
	 * service pool told "loginOut", so it stops polling.
	 */
	public static void logout(Context context) {
		ServiceLocator locator = ServiceLocator.getInstance(context);
		ProfileManager userManager = locator.getUserInfoProvider();
		userManager.removeProfile(null);
		userManager.setProfile(null);
		locator.getHttpSession().logout();
		PushManager.stopWork(context.getApplicationContext());
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		sendActionBroadcast(context, CommonEventNames.START_SERVICE_POOL, "loginOut");
	}

	/**
	 * Broadcasts action with value under the "action" extra, which the receivers switch on
	 * (e.g. START_SERVICE_POOL with "loginSuccess").
	 */
	public static void sendActionBroadcast(Context context, String action, String value) {
		Intent intent = new Intent(action);
		intent.putExtra("action", value);
		context.sendBroadcast(intent);
	}

	/**
	 * Sends what with text as obj.
	 */
	public static void sendMessage(Handler handler, int what, String text) {
		handler.sendMessage(handler.obtainMessage(what, text));
	}

	public static void copyToClipboard(Context context, String text) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
	}

	public static void showToast(Context context, String message) {
		showToast(context, message, Toast.LENGTH_SHORT);
	}

	public static void showToast(Context context, String message, int duration) {
		Toast.makeText(appContext != null ? appContext : context, message, duration).show();
	}

	/**
	 * buttons 1 shows only OK; 2 adds Cancel. OK sends 1 to handler, Cancel 0; a null handler
	 * hears nothing.
	 */
	public static void showConfirmDialog(Context context, String message, int buttons, Handler handler) {
		showConfirmDialog(context, null, message, buttons, handler, null);
	}

	public static void showConfirmDialog(Context context, String title, String message, int buttons,
			Handler handler) {
		showConfirmDialog(context, title, message, buttons, handler, null);
	}

	/**
	 * OK and Cancel with their own texts.
	 */
	public static void showConfirmDialog(Context context, String title, String message, String cancelText,
			String okText, Handler handler) {
		showButtonDialog(context, title, message, cancelText, okText, 2, handler, null);
	}

	/**
	 * data goes back as obj; its "okStatus" and "cancelStatus" entries, when present, replace the
	 * 1 and 0 sent for OK and Cancel.
	 */
	public static void showConfirmDialog(Context context, String title, String message, int buttons,
			Handler handler, HashMap<String, String> data) {
		showButtonDialog(context, title, message, context.getString(android.R.string.cancel),
				context.getString(android.R.string.ok), buttons, handler, data);
	}

	private static void showButtonDialog(Context context, String title, String message, String cancelText,
			String okText, int buttons, final Handler handler, final HashMap<String, String> data) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (!isEmpty(title)) {
			builder.setTitle(title);
		}
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				replyToDialog(handler, data, "okStatus", 1);
			}
		});
		if (buttons > 1) {
			builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					replyToDialog(handler, data, "cancelStatus", 0);
				}
			});
		}
		builder.show();
	}

	private static void replyToDialog(Handler handler, HashMap<String, String> data, String key, int what) {
		if (handler != null) {
			if (data != null && data.containsKey(key)) {
				what = toInt(data.get(key));
			}
			handler.sendMessage(handler.obtainMessage(what, data));
		}
	}

	public static void showListDialog(Context context, String title, String[] items, Handler handler, int what,
			HashMap<String, String> data) {
		showListDialog(context, title, items, handler, what, data, true);
	}

	/**
	 * A pick sends what to handler with obj a map holding the picked index as "keyid", beside
	 * data's entries when data is given.
	 */
	public static void showListDialog(Context context, String title, String[] items, final Handler handler,
			final int what, final HashMap<String, String> data, boolean cancelable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setCancelable(cancelable);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				HashMap<String, String> result = data != null ? data : new HashMap<String, String>();
				result.put("keyid", String.valueOf(which));
				handler.sendMessage(handler.obtainMessage(what, result));
			}
		});
		builder.show();
	}

	public static void showInputDialog(Context context, String title, int what, Handler handler, String text) {
		showInputDialog(context, title, what, handler, text, -1, -1);
	}

	/**
	 * An edit box starting with text; OK sends what with the entered text as obj. maxLength and
	 * inputType (an InputType class such as 2, numbers) apply when positive.
	 */
	public static void showInputDialog(Context context, String title, final int what, final Handler handler,
			String text, int maxLength, int inputType) {
		final EditText input = new EditText(context);
		if (maxLength > 0) {
			input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		}
		if (inputType > 0) {
			input.setInputType(inputType);
		}
		input.setText(text);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setView(input);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sendMessage(handler, what, input.getText().toString());
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	public static void showSoftInput(Context context, View view) {
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void hideSoftInput(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Swells the view and lets it shrink back.
	 */
	public static void playClickAnimation(View view) {
		ScaleAnimation animation = new ScaleAnimation(1f, 1.3f, 1f, 1.3f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(150);
		animation.setRepeatCount(1);
		animation.setRepeatMode(Animation.REVERSE);
		view.startAnimation(animation);
	}

	/**
	 * Disables the view for a second, so a quick second tap does nothing.
	 */
	public static void preventRepeatClick(final View view) {
		view.setEnabled(false);
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				view.setEnabled(true);
			}
		}, 1000);
	}

	/**
	 * Shows the placeholder for gender ("1" a man, otherwise a woman) in view, then the avatar at
	 * url once it has loaded. null when there is no url.
	 */
	public static VolleyImageLoader.VolleyImageResponse loadAvatar(VolleyImageLoader loader, String url,
			ImageView view, String gender) {
		view.setImageResource("1".equals(gender) ? R.drawable.avatar_upload_man : R.drawable.avatar_upload_woman);
		if (isEmpty(url)) {
			return null;
		}
		return loader.loadImage(url, VolleyImageLoader.getImageListener(view));
	}

	public static void arrangeTagViews(LinearLayout container, View[] views, Context context) {
		arrangeTagViews(container, views, context, LinearLayout.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Replaces container's children with rows rowHeight pixels high holding the views in order,
	 * wrapped to the screen's width.
	 */
	public static void arrangeTagViews(LinearLayout container, View[] views, Context context, int rowHeight) {
		arrangeRows(container, views, context, getScreenWidth(context), rowHeight);
	}

	/**
	 * Replaces container's children with rows holding the views in order, wrapped to the screen's
	 * width less padding.
	 */
	public static void addViewsToLayout(LinearLayout container, View[] views, Context context, int padding) {
		arrangeRows(container, views, context, getScreenWidth(context) - padding,
				LinearLayout.LayoutParams.WRAP_CONTENT);
	}

	private static void arrangeRows(LinearLayout container, View[] views, Context context, int maxWidth,
			int rowHeight) {
		container.removeAllViews();
		LinearLayout row = null;
		int rowWidth = 0;
		for (View view : views) {
			view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			int width = view.getMeasuredWidth();
			if (row == null || rowWidth > 0 && rowWidth + width > maxWidth) {
				row = new LinearLayout(context);
				row.setOrientation(LinearLayout.HORIZONTAL);
				container.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						rowHeight));
				rowWidth = 0;
			}
			row.addView(view);
			rowWidth += width;
		}
	}
}
