package com.galtaza.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives system events
 * 
 * @Title SystemEventReceiver.java
 */
public class SystemEventReceiver extends BroadcastReceiver
{
    /**
     * Nothing is read from the intent; any broadcast delivered here only triggers the first-time
     * setup in getInstance.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // makes sure the service locator and its service pool are started
        ServiceLocator.getInstance(context);
    }
}
