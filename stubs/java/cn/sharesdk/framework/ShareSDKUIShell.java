package cn.sharesdk.framework;

import android.app.Activity;
import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Stand-in for ShareSDK's host activity (see ShareSDK): shows the FakeActivity page it is started for. */
public class ShareSDKUIShell extends Activity {
    static final String PAGE = "cn.sharesdk.page";
    private static final Map<Integer, FakeActivity> pages = new ConcurrentHashMap<Integer, FakeActivity>();
    private static final AtomicInteger ids = new AtomicInteger();

    static int hold(FakeActivity page) {
        int id = ids.incrementAndGet();
        pages.put(id, page);
        return id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FakeActivity page = pages.remove(getIntent().getIntExtra(PAGE, 0));
        if (page == null) {
            finish();
            return;
        }
        page.setActivity(this);
        page.onCreate();
    }
}
