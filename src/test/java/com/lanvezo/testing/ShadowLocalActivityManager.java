/*
 * Keeps each embedded activity's controller under its id, along with the current id and whether
 * the group is resumed. startActivity creates or reuses an activity and switches to it, and the
 * dispatch methods pass the group's lifecycle on to the current activity. An activity is created
 * and started when first asked for, but resumed only while the group is resumed. So the order of
 * startActivity and dispatchResume calls doesn't matter: whichever comes last resumes the current
 * activity.
 */
package com.lanvezo.testing;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The host's missing piece: Robolectric can't launch the embedded activities of an ActivityGroup
 * (LocalActivityManager goes through ActivityThread.startActivityNow, which it does not support). This
 * shadow builds each embedded activity with Robolectric and moves it through its lifecycle as the
 * group does: the current one follows the group's resume and pause, switching pauses the previous one.
 * The nested shadows replace Robolectric's own stand-ins for TabHost and TabSpec, so that their real code
 * runs and the tab host really shows its activities, and give the group its manager's current activity. Installed for every test by
 * robolectric.properties.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {

    /**
     * Insertion order, so dispatchDestroy destroys the activities in the order they were first
     * started.
     */
    private final Map<String, ActivityController<? extends Activity>> activities = new LinkedHashMap<>();
    private String currentId;
    /**
     * Set by dispatchResume and cleared by dispatchPause; embedded activities are resumed and
     * paused only according to it, so none is paused without having been resumed.
     */
    private boolean resumed;

    @Implementation
    protected Window startActivity(String id, Intent intent) {
        // A second call with a known id reuses that activity, and the call's intent is not used.
        ActivityController<? extends Activity> controller = activities.get(id);
        if (controller == null) {
            try {
                // Created and started but not resumed: whether it resumes depends on the group's
                // state below.
                controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).create().start().postCreate(null);
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            activities.put(id, controller);
        }
        // When the id is already the current one there is nothing to switch.
        if (!id.equals(currentId)) {
            if (resumed && currentId != null) {
                activities.get(currentId).pause();
            }
            currentId = id;
            if (resumed) {
                controller.resume();
            }
        }
        // The caller takes the activity's content from this window.
        return controller.get().getWindow();
    }

    @Implementation
    protected Activity getCurrentActivity() {
        // Null before the first startActivity and after dispatchDestroy.
        return currentId == null ? null : activities.get(currentId).get();
    }

    @Implementation
    protected String getCurrentId() {
        return currentId;
    }

    @Implementation
    protected Activity getActivity(String id) {
        ActivityController<? extends Activity> controller = activities.get(id);
        return controller == null ? null : controller.get();
    }

    @Implementation
    protected void dispatchResume() {
        resumed = true;
        if (currentId != null) {
            activities.get(currentId).resume();
        }
    }

    @Implementation
    protected void dispatchPause(boolean finishing) {
        // The finishing flag is not used; only the current activity is paused, and only if it was
        // resumed.
        if (resumed && currentId != null) {
            activities.get(currentId).pause();
        }
        resumed = false;
    }

    @Implementation
    protected void dispatchStop() {
        // Only the current activity is stopped; the others stay paused.
        if (currentId != null) {
            activities.get(currentId).stop();
        }
    }

    @Implementation
    protected void dispatchDestroy(boolean finishing) {
        // Destroys every embedded activity, current or not, and forgets them, so a later
        // startActivity creates new ones.
        for (ActivityController<? extends Activity> controller : activities.values()) {
            controller.destroy();
        }
        activities.clear();
        currentId = null;
    }

    /** The group's current activity is its manager's. */
    @Implements(ActivityGroup.class)
    public static class Group extends ShadowActivityGroup {
        /**
         * Robolectric injects the real ActivityGroup this shadow stands for.
         */
        @RealObject
        private ActivityGroup group;

        @Implementation
        @Override
        protected Activity getCurrentActivity() {
            // Reads the manager through the real group, so the manager shadow above answers.
            return group.getLocalActivityManager().getCurrentActivity();
        }
    }

    /** Lets the real TabHost code run. */
    @Implements(TabHost.class)
    public static class Tabs extends ShadowViewGroup {
    }

    /** Lets the real TabSpec code run. */
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
