package com.galtaza.widget.pulltorefresh;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galtaza.widget.pulltorefresh.PullToRefreshBase.Mode;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshTest {
    private final List<String> fired = new ArrayList<String>();
    private PullToRefreshListView view;

    @Before
    public void showShortList() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new PullToRefreshListView(activity);
        view.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                new String[] {"one", "two"}));
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                fired.add("down");
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                fired.add("up");
            }
        });
    }

    private void pull(float distance) {
        float y = 150;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, y + distance / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 50, y + distance, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 50, y + distance, 0));
    }

    @Test
    public void modePicksWhichEndsFire() {
        view.setMode(Mode.BOTH);
        pull(120);
        view.onRefreshComplete();
        pull(-120);
        view.onRefreshComplete(Mode.PULL_FROM_START);
        pull(-120);
        pull(120);
        view.isEnd(Mode.DISABLED);
        pull(120);
        assertEquals("[down, up, down]", fired.toString());
    }

    @Test
    public void shortPullOrPullDuringRefreshFiresNothing() {
        view.setMode(Mode.BOTH);
        pull(30);
        pull(120);
        pull(120);
        assertEquals("[down]", fired.toString());
    }
}
