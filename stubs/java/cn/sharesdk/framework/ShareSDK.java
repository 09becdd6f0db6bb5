package cn.sharesdk.framework;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for ShareSDK (sign-in and sharing through social platforms, which can't be had here).
 * Signing in to a platform, on its sign-in page, completes with the account id that the run hands it
 * through setAccount, and reports cancel when it has none; a share reports done.
 */
public class ShareSDK {
    private static final Map<String, String> accounts = new ConcurrentHashMap<String, String>();

    /** Sets the account id that signing in to the named platform completes with; null takes it away. */
    public static void setAccount(String platformName, String userId) {
        if (userId == null) {
            accounts.remove(platformName);
        } else {
            accounts.put(platformName, userId);
        }
    }

    static String getAccount(String platformName) {
        return accounts.get(platformName);
    }

    public static void initSDK(Context context) {
    }

    public static Platform getPlatform(Context context, String name) {
        return new Platform(context, name);
    }

    public static void stopSDK(Context context) {
    }

    public static void stopSDK() {
    }
}
