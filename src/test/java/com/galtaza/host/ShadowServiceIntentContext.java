/*
 * The host's part, not the app's: Android lets an app that targets an SDK before 21 (this one
 * targets 19) start a service by an implicit intent, which the manifest's intent filter resolves;
 * Robolectric's ContextImpl refuses such an intent whatever the target. This one checks the
 * target as Android does. Registered in robolectric.properties.
 */
package com.galtaza.host;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowServiceIntentContext extends ShadowContextImpl {

    @Override
    protected void validateServiceIntent(Intent service) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}
