package com.galtaza.service.uninstall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import com.galtaza.log.Logger;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.callback.ServerConfig;
import com.galtaza.service.login.ProfileManager;
import com.galtaza.util.CommonUtils;
import com.galtaza.util.DeviceUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * Handles three actions: start the native uninstall watcher, store a uid, and pass the logged-in
 * uid to the native config.
 */
public class UninstallReceiverService extends BroadcastReceiver {
	private static final String TAG = "galtaza-UninstalledObserverActivity";
	private boolean isLoadLib;
	private final boolean isLoadLoginLib = false;
	private static String uid = "0";
	private Context mContext;
	
	/**
	 * The backend's host and port from the shipped settings (http_config.xml), read at each start.
	 */
	private String DestIp;
	private int DestPort;
	private String Req = "GET /cmiajax/?mod=register&func=app_uninstall&from=android-100 HTTP/1.1\r\nHost:c.service.example\r\nConnection: Close\r\n\r\n";
	private String mac = "";
	private int mObserverProcessPid = -1;
	private final int mObserverProcessUserPid = -1;
	static {
		Logger.verbose(TAG, "load lib --> uninstalled_observer");
		System.loadLibrary("galtaza");
	}

	/**
	 * isLoadLib is per instance, so each new receiver object starts with it false.
	 */
	public UninstallReceiverService() {
		isLoadLib = false;
	}

	public native int init(String fileuser, String destIP, String mac,
						   String channelID, String meiId, String uid);

	public native int initConfig(String fileuser, String uid);

	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		if ("com.galtaza.uninstall.listenser".equals(intent.getAction())) {
			Logger.verbose(TAG, "接收到卸载启动广播");
			// Starts the watcher only if this instance has not started it and isCreateFork finds
			// no matching process.
			if (!isLoadLib && !isCreateFork("ps -ef com.galtaza")) {
				ServerConfig serverConfig = new ServerConfig();
				try {
					serverConfig.load(context, "http_config.xml");
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				DestIp = serverConfig.host;
				DestPort = serverConfig.port;
				new Thread(new Runnable() {
					@Override
					public void run() {
						Logger.verbose(TAG, "req:" + Req);
						InetAddress addr = null;
						try {
							// The DNS lookup runs on a worker thread because network access is not
							// allowed on the main thread. Either outcome reaches mHandler.
							addr = InetAddress.getByName(DestIp);
							String ip = addr.getHostAddress() + "";
							Logger.verbose(TAG, "ip:" + ip);
							Message message = new Message();
							message.obj = ip;
							mHandler.sendMessage(message);
						} catch (UnknownHostException e) {
							e.printStackTrace();
							Message message = new Message();
							// On lookup failure a fixed address is passed instead, so init still
							// runs.
							message.obj = "203.0.113.2";
							mHandler.sendMessage(message);
						}
					}
				}).start();
			} else {
				Logger.verbose(TAG, "卸载已启动");
			}
		} else if ("com.galtaza.uninstall.login".equals(intent.getAction())) {
			if (intent != null) {
				uid = intent.getStringExtra("uid");
			}
		} else if ("com.galtaza.analysis.changeuid".equals(intent.getAction())) {
			//登录后修改统计uid
			ProfileManager mLoginUserInfoProvider = ServiceLocator.getInstance(context.getApplicationContext()).getUserInfoProvider();
			String uid = "";
			if (mLoginUserInfoProvider.getProfile() != null) {
				uid = mLoginUserInfoProvider.getProfile().uid;
			}
			Logger.verbose(TAG, "登录后修改统计uid:" + uid);
			if (!CommonUtils.isEmpty(uid)) {
				// Per-user serial numbers exist from API 17. Older versions pass null.
				if (android.os.Build.VERSION.SDK_INT >= 17) {
					initConfig(getUserSerial(context), uid);
				} else {
					initConfig(null, uid);
				}
			}
		}


	}

	/**
	 * Splits each line of the command output into columns and skips the first line as a header.
	 * Returns true when a row's third column is "1" or equals any row's second column. Any
	 * exception, such as a row with fewer than three columns, ends the scan and returns the result
	 * so far.
	 */
	private boolean isCreateFork(String command) {
		boolean isroot = false;
		String tem;
		Process proc = null;
		try {
			Runtime run = Runtime.getRuntime(); // 得到当前的Runtime实例
			proc = run.exec(command);// 调用exec运行命令，并返回当前的进程对象
			BufferedReader inStr = new BufferedReader(new InputStreamReader(
					proc.getInputStream())); // 将输入流封装为BufferedReader,方便读取
			ArrayList<String[]> arrayResult = new ArrayList<String[]>();
			while (true) { // 通过循环逐行读取输入流中的内容
				tem = inStr.readLine();
				if (tem == null) {
					break;
				}
				// E.g. "u0_a5   123  1" becomes ["u0_a5","123","1"].
				tem = tem.replaceAll(" +", ",");
				String[] tep = tem.split(",");
				arrayResult.add(tep);
			}
			for (int i = 1; i < arrayResult.size(); i++) {
				String[] tmp = arrayResult.get(i);
				if ("1".equals(tmp[2])) {
					isroot = true;
				} else {
					for (int j = 1; j < arrayResult.size(); j++) {
						if (arrayResult.get(j)[1].equals(tmp[2])) {
							isroot = true;
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (proc != null) {
				try {
					proc.getInputStream().close();
					proc.getOutputStream().close();
					proc.getErrorStream().close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				proc.destroy();
			}
		}
		return isroot;
	}

	/**
	 * Returns the current user's serial number as text. Returns null if the user service is absent
	 * or any reflective call fails.
	 */
	private String getUserSerial(Context context) {
		String usm = null;
		Object userManager = context
				.getSystemService(Context.USER_SERVICE);
		if (null == userManager) {
			Logger.debug(TAG, "userManager not exsit !!!");
		} else {
			try {
				Method myUserHandleMethod = android.os.Process.class
						.getMethod("myUserHandle", (Class<?>[]) null);
				Object myUserHandle = myUserHandleMethod.invoke(
						android.os.Process.class, (Object[]) null);

				Method getSerialNumberForUser = userManager.getClass()
						.getMethod("getSerialNumberForUser",
								myUserHandle.getClass());
				long userSerial = (Long) getSerialNumberForUser.invoke(
						userManager, myUserHandle);

				usm = String.valueOf(userSerial);
			} catch (NoSuchMethodException e) {

			} catch (IllegalArgumentException e) {

			} catch (IllegalAccessException e) {

			} catch (InvocationTargetException e) {

			}
		}

		return usm;
	}

	/**
	 * Bound to the Looper of the thread that constructs the receiver. It builds the request from
	 * MAC, channel, device id and current username, then starts the native watcher.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(android.os.Message msg) {
			// 获得当前的ip地址
			String ip = msg.obj.toString();
			// 获取mac
			WifiManager wifi = (WifiManager) mContext.getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			mac = info.getMacAddress();

			// 获取渠道号
			String channelID = ServiceLocator.getInstance(mContext.getApplicationContext())
					.getCacheManager().get("channelID");
			// Null becomes empty, so neither the query string nor init gets "null".
			if (channelID == null) {
				channelID = "";
			}

			String meiId = DeviceUtils.getDeviceId(mContext);
			if (meiId == null) {
				meiId = "";
			}
			ProfileManager mLoginUserInfoProvider = ServiceLocator.getInstance(mContext.getApplicationContext()).getUserInfoProvider();
			String uid="";
			if (mLoginUserInfoProvider.getCurrentUsername() != null) {
				uid = mLoginUserInfoProvider.getCurrentUsername();
			}
			StringBuilder params = new StringBuilder();

			params.append("android-").append(channelID);
			// The mac parameter is left out when empty. Channel "100" with no MAC, device id or
			// username gives "android-100&meiId=&uid=".
			if (!CommonUtils.isEmpty(mac)) {
				params.append("&mac=").append(mac);
			}
			params.append("&meiId=").append(meiId);
			params.append("&uid=").append(uid);

			Req = "GET /cmiajax/?mod=register&func=app_uninstall&from="
					+ params.toString()
					+ " HTTP/1.1\r\nHost:" + DestIp + "\r\nConnection: Close\r\n\r\n";
			String usm = null;
			if (android.os.Build.VERSION.SDK_INT >= 17) {
				usm = getUserSerial(mContext);
				// init's result is kept as the watcher pid. isLoadLib is then set so this instance
				// does not start it again.
				mObserverProcessPid = init(usm, ip, mac, channelID, meiId, uid);
			} else {
				mObserverProcessPid = init(null, ip, mac, channelID, meiId, uid);
			}
			isLoadLib = true;
			return;
		}
	};

}
