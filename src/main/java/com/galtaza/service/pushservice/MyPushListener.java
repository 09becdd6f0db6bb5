package com.galtaza.service.pushservice;

import com.galtaza.service.pushservice.protocol.Protocol;

/**
 * Gets each pushed message of the commands it registered for with MyPushService.
 */
public interface MyPushListener {
	public void onDataReceived(Protocol p);
}
