package com.galtaza.widget;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WheelViewTest {
    private final List<String> changes = new ArrayList<String>();

    private WheelView wheel(boolean cyclic) {
        WheelView wheel = new WheelView(RuntimeEnvironment.getApplication());
        wheel.setAdapter(new ArrayWheelAdapter<String>(new String[] {"a", "b", "c", "d", "e"}));
        wheel.setCyclic(cyclic);
        wheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView w, int oldValue, int newValue) {
                changes.add(oldValue + ">" + newValue);
            }
        });
        return wheel;
    }

    private void drag(WheelView wheel, float fromY, float toY) {
        wheel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, fromY, 0));
        wheel.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, toY, 0));
        wheel.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, toY, 0));
    }

    @Test
    public void dragPicksItemsRowByRowAndStopsAtTheEnds() {
        WheelView wheel = wheel(false);
        int row = (int) (40 * wheel.getResources().getDisplayMetrics().density);
        drag(wheel, 300, 300 - 2 * row);
        assertEquals(2, wheel.getCurrentItem());
        drag(wheel, 100, 100 + 5 * row);
        assertEquals(0, wheel.getCurrentItem());
        assertEquals("[0>1, 1>2, 2>1, 1>0]", changes.toString());
    }

    @Test
    public void outOfRangeItemWrapsOnlyOnACyclicWheel() {
        WheelView plain = wheel(false);
        plain.setCurrentItem(7);
        assertEquals(0, plain.getCurrentItem());
        WheelView cyclic = wheel(true);
        cyclic.setCurrentItem(-1);
        assertEquals(4, cyclic.getCurrentItem());
        assertEquals("[0>4]", changes.toString());
    }
}
