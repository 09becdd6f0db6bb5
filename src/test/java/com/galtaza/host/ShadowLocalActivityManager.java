/*
 * The host's part, not the app's: Robolectric can't launch the child activities of an
 * ActivityGroup (ActivityThread.startActivityNow fails in its sandbox), so this stands in for
 * LocalActivityManager as Android runs it. Each child is built with Robolectric's
 * ActivityController and has the group as its parent; it follows the group's state, and only
 * the current child is resumed (single mode). Registered in robolectric.properties.
 */
package com.galtaza.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Lifecycle levels are ordered CREATED < STARTED < RESUMED, so moveTo can step a child one level
 * at a time by adding or subtracting 1.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {
    private static final int CREATED = 1, STARTED = 2, RESUMED = 3;

    private Activity parent;
    /**
     * The level the group last dispatched; the current child is raised or lowered to it, while a
     * child being left goes no higher than STARTED.
     */
    private int groupState = CREATED;
    private String currentId;
    /**
     * Insertion order is kept, so dispatchStop and dispatchDestroy walk the children in the order
     * they were first started.
     */
    private final Map<String, ActivityController<? extends Activity>> children =
        new LinkedHashMap<String, ActivityController<? extends Activity>>();
    /**
     * The level moveTo last left each child at, keyed by the same ids as children.
     */
    private final Map<String, Integer> states = new HashMap<String, Integer>();
    /**
     * Marks a child that has been stopped once, so raising it from CREATED again calls restart
     * instead of start and postCreate.
     */
    private final Map<String, Boolean> stopped = new HashMap<String, Boolean>();

    /**
     * Only the parent is kept; the mode flag is not stored and single mode is always used.
     */
    @Implementation
    protected void __constructor__(Activity parent, boolean singleMode) {
        this.parent = parent;
    }

    @Implementation
    protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
        // With CLEAR_TOP and a known id the old instance is destroyed, so the steps below build a
        // new one.
        if (children.containsKey(id) && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            destroyActivity(id, true);
        }
        if (currentId != null && !currentId.equals(id)) {
            // Leaving one child for another pauses the old one: with the group RESUMED, min(3, 2)
            // = 2 stops it at STARTED, and with the group at CREATED it stays at CREATED.
            moveTo(currentId, Math.min(groupState, STARTED));
        }
        currentId = id;
        if (!children.containsKey(id)) {
            // The intent must name a component; its class is loaded with the parent's class
            // loader.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName(), true,
                parent.getClassLoader()).asSubclass(Activity.class);
            ActivityController<? extends Activity> child = Robolectric.buildActivity(type, intent);
            // The parent is set before create, so the child already sees the group as its parent
            // in onCreate.
            shadowOf(child.get()).setParent(parent);
            child.create();
            children.put(id, child);
            // A new child starts at CREATED, and moveTo below raises it to the group's level.
            states.put(id, CREATED);
        }
        moveTo(id, groupState);
        return children.get(id).get().getWindow();
    }

    /**
     * Raising a child from CREATED to RESUMED runs start().postCreate (or restart after a stop),
     * then resume().postResume; lowering it from RESUMED to CREATED runs pause, then stop.
     */
    private void moveTo(String id, int target) {
        ActivityController<? extends Activity> child = children.get(id);
        int state = states.get(id);
        for (; state < target; state++) {
            // At STARTED, the next step up is RESUMED.
            if (state == STARTED) {
                child.resume().postResume();
            } else if (stopped.containsKey(id)) {
                child.restart();
            } else {
                child.start().postCreate(null);
            }
        }
        for (; state > target; state--) {
            if (state == RESUMED) {
                child.pause();
            } else {
                child.stop();
                stopped.put(id, true);
            }
        }
        // After either loop, state equals target.
        states.put(id, state);
    }

    @Implementation
    protected Activity getActivity(String id) {
        // An unknown id gives null.
        return children.containsKey(id) ? children.get(id).get() : null;
    }

    @Implementation
    protected Activity getCurrentActivity() {
        return currentId == null ? null : getActivity(currentId);
    }

    @Implementation
    protected String getCurrentId() {
        return currentId;
    }

    @Implementation
    protected Window destroyActivity(String id, boolean finish) {
        if (!children.containsKey(id)) {
            return null;
        }
        // Lowering the child to CREATED first makes pause and stop run before destroy.
        moveTo(id, CREATED);
        ActivityController<? extends Activity> child = children.remove(id);
        child.destroy();
        if (id.equals(currentId)) {
            // Afterwards getCurrentActivity returns null until another startActivity.
            currentId = null;
        }
        return child.get().getWindow();
    }

    @Implementation
    protected void dispatchCreate(Bundle state) {
        // Only the level is reset; the saved bundle is not used, and saveInstanceState below
        // returns null.
        groupState = CREATED;
    }

    @Implementation
    protected Bundle saveInstanceState() {
        return null;
    }

    @Implementation
    protected void dispatchResume() {
        groupState = RESUMED;
        if (currentId != null) {
            // Only the current child is resumed; the others stay where they were.
            moveTo(currentId, RESUMED);
        }
    }

    @Implementation
    protected void dispatchPause(boolean finishing) {
        groupState = STARTED;
        if (currentId != null) {
            moveTo(currentId, STARTED);
        }
    }

    @Implementation
    protected void dispatchStop() {
        groupState = CREATED;
        // Every child is stopped here, not only the current one.
        for (String id : children.keySet()) {
            moveTo(id, CREATED);
        }
    }

    @Implementation
    protected void dispatchDestroy(boolean finishing) {
        // The keys are copied because destroyActivity removes entries while this loop runs.
        for (String id : new ArrayList<String>(children.keySet())) {
            destroyActivity(id, finishing);
        }
    }

    @Implementation
    protected void removeAllActivities() {
        dispatchDestroy(true);
    }
}
