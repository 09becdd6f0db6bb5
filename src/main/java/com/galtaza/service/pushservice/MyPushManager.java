/*
 * Creates fifteen push clients, one new instance of each class, and calls init on each with the
 * context and the MyPushService hub, in turn on the calling thread. No field here keeps them, so
 * they stay reachable only through whatever init does with them. MyPushService.onMessage reaches
 * only the listeners already in its map under a message's command, so a message handled before
 * start runs reaches none.
 */
package com.galtaza.service.pushservice;

import android.content.Context;

import com.galtaza.service.pushservice.client.MyPushCallDefinedClient;
import com.galtaza.service.pushservice.client.MyPushChatClient;
import com.galtaza.service.pushservice.client.MyPushChatTxtClient;
import com.galtaza.service.pushservice.client.MyPushChatVoiceClient;
import com.galtaza.service.pushservice.client.MyPushDefinedClient;
import com.galtaza.service.pushservice.client.MyPushLikeClient;
import com.galtaza.service.pushservice.client.MyPushMutualLikeClient;
import com.galtaza.service.pushservice.client.MyPushOfflineClient;
import com.galtaza.service.pushservice.client.MyPushProfileClient;
import com.galtaza.service.pushservice.client.MyPushSeenClient;
import com.galtaza.service.pushservice.client.MyPushSquareClient;
import com.galtaza.service.pushservice.client.MyPushSystemClient;
import com.galtaza.service.pushservice.client.MyPushTopicClient;
import com.galtaza.service.pushservice.client.MyPushTopicDetailsClient;
import com.galtaza.service.pushservice.client.MyPushWebviewClient;

/**
 * Registers a client for each push command with the push hub.
 */
public class MyPushManager {

	/**
	 * Each call builds fresh instances, so calling start again does not reuse the earlier clients.
	 */
	public void start(Context context, MyPushService pushService) {
		new MyPushOfflineClient().init(context, pushService);
		new MyPushChatClient().init(context, pushService);
		new MyPushSystemClient().init(context, pushService);
		new MyPushLikeClient().init(context, pushService);
		new MyPushSeenClient().init(context, pushService);
		new MyPushMutualLikeClient().init(context, pushService);
		new MyPushChatTxtClient().init(context, pushService);
		new MyPushChatVoiceClient().init(context, pushService);
		new MyPushCallDefinedClient().init(context, pushService);
		new MyPushProfileClient().init(context, pushService);
		new MyPushWebviewClient().init(context, pushService);
		new MyPushTopicClient().init(context, pushService);
		new MyPushTopicDetailsClient().init(context, pushService);
		new MyPushSquareClient().init(context, pushService);
		new MyPushDefinedClient().init(context, pushService);
	}
}
