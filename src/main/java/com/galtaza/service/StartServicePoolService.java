/*
 * Background service that reacts to login and logout broadcasts and keeps an online-status poll
 * running while a user is logged in. onCreate takes the shared event bus from ServiceLocator,
 * sends the uninstall-listener broadcast, registers loginReceiver for the START_SERVICE_POOL
 * action and subscribes to network events. A loginSuccess action starts helper services, requests
 * profile data, starts push and calls startPolling. A loginOut action cancels the timer and resets
 * the flag, so a later login can start polling again.
 */
package com.galtaza.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.baidu.android.pushservice.PushManager;
import com.galtaza.activity.AgentApplication;
import com.galtaza.log.Logger;
import com.galtaza.service.callback.HttpDataManager;
import com.galtaza.service.chat.UpdateAllContacts;
import com.galtaza.service.event.EventBus;
import com.galtaza.service.event.EventListener;
import com.galtaza.service.file.FileRemoveService;
import com.galtaza.service.login.ProfileManager;
import com.galtaza.util.CommonUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The service pool which start some services for the whole app.
 * 
 * @Title StartServicePoolService.java
 */
public class StartServicePoolService extends Service implements EventListener
{
	private EventBus eventDispatcher;
	private Context context;
	/**
	 * Instance field, so the uninstall broadcast goes out once for each service object created,
	 * not once per process.
	 */
	private boolean uninstallSent = false;

	protected BroadcastReceiver loginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = null;
			// The action arrives as a string extra named action. An intent without that extra
			// matches neither branch and is ignored.
			if (intent.hasExtra("action"))
			{
				action = intent.getStringExtra("action");
			}
			if (!CommonUtils.isEmpty(action)
					&& action.equals("loginSuccess"))
			{
				AgentApplication.vibrateOn = true;
				startService(new Intent(StartServicePoolService.this.context,
						UpdateAllContacts.class));
				startService(new Intent(StartServicePoolService.this.context,
						FileRemoveService.class));
				// The uninstall watcher reports the uid logged in now.
				sendBroadcast(new Intent("com.galtaza.analysis.changeuid"));
				ProfileManager userManager = ServiceLocator.getInstance(
						getApplicationContext()).getUserInfoProvider();
				// Profile requests are sent only when a profile is stored; push and polling start
				// in either case.
				if (userManager.getProfile() != null)
				{
					HttpDataManager httpDataManager = ServiceLocator
							.getInstance(getApplicationContext()).getUserStore();
					httpDataManager.requestUserInfo(userManager.getProfile().uid);
					httpDataManager.requestUserConditions(userManager.getProfile().uid);
				}
				// start PushManager
				ServiceLocator.getInstance(getApplicationContext())
						.getPushService().startPushService();
				// on
				startPolling();
			} else if (!CommonUtils.isEmpty(action)
					&& action.equals("loginOut"))
			{
				AgentApplication.vibrateOn = false;
				// off
				pollingStarted = false;
				if (pollTimer != null)
				{
					pollTimer.cancel();
					// A cancelled Timer cannot schedule new tasks, so it is dropped here and
					// startPolling creates a fresh one on the next login.
					pollTimer = null;
				}
			}
		}
	};
	private boolean pollingStarted = false;
	private Timer pollTimer = null;
	/**
	 * 1000 × 60 × 5 = 300000 ms. It serves as both the first delay and the period.
	 */
	private final int pollIntervalMs = 1000 * 60 * 5;

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.context = this;
		this.eventDispatcher = ServiceLocator
				.getInstance(getApplicationContext()).getEventDispatcher();
		if (!uninstallSent)
		{
			uninstallSent = true;
			Logger.verbose("demo-test",
					"StartServicePoolService--启动卸载服务");
			sendBroadcast(new Intent("com.galtaza.uninstall.listenser"));
		}
		registerLoginReceiver();

		eventDispatcher.subscribe(this, "NETWORK_CONNECTION_OFF");
		eventDispatcher.subscribe(this, "NETWORK_CONNECTION_ON");
	}

	@Override
	public IBinder onBind(Intent arg0)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		ServiceLocator.getInstance(getApplicationContext()).getTaskRunner()
				.refresh();
		// START_STICKY asks the system to recreate the service after it is killed. The intent is
		// never read, so a restart that passes null does not matter here.
		return START_STICKY;
	}

	private void registerLoginReceiver()
	{
		// fliter
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(CommonEventNames.START_SERVICE_POOL);
		this.registerReceiver(loginReceiver, intentFilter);
	}

	/**
	 * Starts, if not running yet, a daemon timer that every five minutes asks
	 * the message box to update the online state while a user is logged in.
	 */
	public void startPolling()
	{
		if (pollingStarted)
			return;
		pollingStarted = true;
		if (pollTimer == null)
		{
			// Daemon thread, so the timer alone does not keep the process alive.
			pollTimer = new Timer(true);
		}
		TimerTask pollTask = new TimerTask() {
			@Override
			public void run()
			{
				ProfileManager userManager = ServiceLocator.getInstance(
						getApplicationContext()).getUserInfoProvider();
				// Checked on each tick rather than once, so if the profile or its uid is cleared
				// between ticks, the broadcasts stop.
				if (userManager.getProfile() != null
						&& !CommonUtils.isEmpty(userManager.getProfile().uid))
				{
					CommonUtils.sendActionBroadcast(context,
							CommonEventNames.MESSAGE_BOX, "updateOnline");
				}
			}
		};
		// With a period, schedule runs at fixed delay: first run 300000 ms after this call, and
		// each later run 300000 ms after the previous one actually ran, so late runs shift all the
		// following ones.
		pollTimer.schedule(pollTask, pollIntervalMs, pollIntervalMs);

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		eventDispatcher.unsubscribe(this, "NETWORK_CONNECTION_OFF");
		eventDispatcher.unsubscribe(this, "NETWORK_CONNECTION_ON");
		PushManager.stopWork(context);
	}

	@Override
	public void onEvent(Object sender, String event)
	{
		// network changes are currently not acted upon
		if (!event.equals("NETWORK_CONNECTION_OFF"))
		{
			event.equals("NETWORK_CONNECTION_ON");
		}
	}
}
