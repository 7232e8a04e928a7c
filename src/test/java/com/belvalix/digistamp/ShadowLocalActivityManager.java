package com.belvalix.digistamp;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric cannot launch embedded activities through its ActivityThread, and its TabHost
 * shadow only records tabs; this runs the activities of a LocalActivityManager (the app's
 * TabActivity and ActivityGroup) with ActivityControllers, and lets TabHost run its own code.
 * A start of an id that is running replaces it, as the app's CLEAR_TOP starts ask.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {

    private Activity parent;
    private final LinkedHashMap<String, ActivityController<? extends Activity>> records = new LinkedHashMap<>();
    private String currentId;
    private boolean resumed;

    @Implementation
    protected void __constructor__(Activity parent, boolean singleMode) {
        this.parent = parent;
    }

    @Implementation
    protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
        if (resumed && records.containsKey(currentId)) {
            records.get(currentId).pause();
        }
        ActivityController<? extends Activity> old = records.remove(id);
        if (old != null) {
            old.stop().destroy();
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        ReflectionHelpers.setField(controller.get(), "mParent", parent);
        // Robolectric's activity shadow answers getParent() from its own field.
        Shadows.shadowOf(controller.get()).setParent(parent);
        ReflectionHelpers.setField(controller.get(), "mEmbeddedID", id);
        controller.start().postCreate(null);
        if (resumed) {
            controller.resume();
        }
        records.put(id, controller);
        currentId = id;
        return controller.get().getWindow();
    }

    @Implementation
    protected Activity getActivity(String id) {
        return records.containsKey(id) ? records.get(id).get() : null;
    }

    @Implementation
    protected Activity getCurrentActivity() {
        return getActivity(currentId);
    }

    @Implementation
    protected void dispatchCreate(Bundle state) {
    }

    @Implementation
    protected void dispatchResume() {
        resumed = true;
        if (records.containsKey(currentId)) {
            records.get(currentId).resume();
        }
    }

    @Implementation
    protected void dispatchPause(boolean finishing) {
        if (resumed && records.containsKey(currentId)) {
            records.get(currentId).pause();
        }
        resumed = false;
    }

    @Implementation
    protected void dispatchStop() {
    }

    @Implementation
    protected void dispatchDestroy(boolean finishing) {
    }

    /** The running activities, oldest first. */
    public List<Activity> activities() {
        List<Activity> list = new ArrayList<>();
        for (ActivityController<? extends Activity> controller : records.values()) {
            list.add(controller.get());
        }
        return list;
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
