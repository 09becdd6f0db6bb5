package cn.sharesdk.framework;

import android.app.Activity;

/** Stand-in for ShareSDK's FakeActivity (see ShareSDK): a page drawn into the activity that hosts it. */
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
}
