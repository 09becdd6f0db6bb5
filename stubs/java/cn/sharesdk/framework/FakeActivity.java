package cn.sharesdk.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for ShareSDK's FakeActivity (see ShareSDK): a page drawn into the activity that hosts it.
 * show opens it in a host of its own, ShareSDKUIShell, which the app's manifest names.
 */
public class FakeActivity {
    protected Activity activity;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void onCreate() {
    }

    public void finish() {
        activity.finish();
    }

    /** Starts a ShareSDKUIShell that hosts this page; intent, if given, supplies the extras. */
    public void show(Context context, Intent intent) {
        Intent shell = intent == null ? new Intent() : new Intent(intent);
        shell.setClass(context, ShareSDKUIShell.class);
        shell.putExtra(ShareSDKUIShell.PAGE, ShareSDKUIShell.hold(this));
        if (!(context instanceof Activity)) {
            shell.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(shell);
    }
}
