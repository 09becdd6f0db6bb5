package cn.sharesdk.framework.authorize;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Stand-in for ShareSDK's AuthorizeAdapter (see cn.sharesdk.framework.ShareSDK): the app's hook into
 * the sign-in page. The app names its subclass with the application meta-data "AuthorizeAdapter";
 * the page is the activity that signs in, and has no logo or pop-up animation to turn off.
 */
public class AuthorizeAdapter {
    private Activity activity;
    private String platformName;

    /** Opens the app's adapter on a sign-in to platformName from context; null when none is named or context is no activity. */
    public static AuthorizeAdapter open(Context context, String platformName) {
        if (!(context instanceof Activity)) {
            return null;
        }
        try {
            Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            String className = meta == null ? null : meta.getString("AuthorizeAdapter");
            if (className == null) {
                return null;
            }
            AuthorizeAdapter adapter = (AuthorizeAdapter) Class.forName(className).newInstance();
            adapter.activity = (Activity) context;
            adapter.platformName = platformName;
            adapter.onCreate();
            return adapter;
        } catch (Exception e) {
            throw new IllegalStateException("AuthorizeAdapter can't be opened", e);
        }
    }

    public void onCreate() {
    }

    public void onDestroy() {
    }

    public void hideShareSDKLogo() {
    }

    public void disablePopUpAnimation() {
    }

    public String getPlatformName() {
        return platformName;
    }

    public Activity getActivity() {
        return activity;
    }
}
