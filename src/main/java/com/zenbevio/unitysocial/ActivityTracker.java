/*
 * Tracks the application's main activity for the rest of the library. setMainActivity must be
 * called first. It records which activity class counts as main, keeps a weak reference to the
 * activity and registers one lifecycle-callback instance on the application. After that, the
 * callbacks set or clear the reference when an activity of that class is created or destroyed.
 * They also forward its created, resumed, paused and destroyed events to the single static
 * listener, if one is set.
 */
package com.zenbevio.unitysocial;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.zenbevio.unitysocial.logging.Logger;

import java.lang.ref.WeakReference;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Weak, so holding it does not keep a destroyed activity alive. It stays null until the first
     * setMainActivity or main-activity creation.
     */
    private static WeakReference<Activity> currentActivity = null;

    /**
     * Assigned once, by the first setMainActivity call. While it is null, isMainActivity is false
     * for every activity, so no callback acts.
     */
    private static Class<? extends Activity> mainActivityClass = null;

    private static ActivityTracker instance = null;

    /**
     * One listener shared by every caller. A later setListener replaces the earlier one, and
     * passing null turns forwarding off.
     */
    private static ActivityListener listener = null;

    /**
     * Returns null when no activity was ever set (the only case that is logged), when the referent
     * was collected, or when it was cleared after the main activity was destroyed.
     */
    public static Activity getCurrentActivity() {
        Activity result = null;

        if (currentActivity != null) {
            result = currentActivity.get();
        } else {
            Logger.debug("Get current activity returns NULL");
        }

        return result;
    }

    static void setListener(ActivityListener handler) {
        listener = handler;
    }

    private boolean isMainActivity(Activity activity) {
        return activity != null && activity.getClass().equals(mainActivityClass);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (isMainActivity(activity)) {
            setCurrentActivity(activity);

            if (listener != null) {
                listener.onMainActivityCreated(activity);
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Logs every activity that starts, not only the main one.
        Logger.debug("Activity: " + activity.getClass().getName() + " started");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (listener != null && isMainActivity(activity)) {
            listener.onMainActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (listener != null && isMainActivity(activity)) {
            listener.onMainActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Not implemented.
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // Not implemented.
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (isMainActivity(activity)) {
            if (listener != null) {
                listener.onMainActivityDestroyed(activity);
            }

            // Cannot be null here. A match needs mainActivityClass, and setMainActivity assigns
            // that only after setting currentActivity.
            currentActivity.clear();
        }
    }

    private static void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    /**
     * The reference is set here directly rather than through a callback. Later calls still replace
     * the current activity but keep the first class and log an error. Registration happens only
     * once, because instance is non-null afterwards.
     */
    public static void setMainActivity(Activity activity) {
        setCurrentActivity(activity);
        registerLifecycleCallbacks(activity.getApplication());

        if (mainActivityClass == null) {
            mainActivityClass = activity.getClass();

            Logger.info("Main activity class is: " + mainActivityClass);
        } else {
            Logger.error("You should not be calling this more than once...");
        }
    }

    private static void registerLifecycleCallbacks(Application activity) {
        if (instance == null) {
            Logger.debug("Registering application listener");

            instance = new ActivityTracker();
            activity.registerActivityLifecycleCallbacks(instance);
        }
    }

    public interface ActivityListener {
        void onMainActivityCreated(Activity activity);

        void onMainActivityResumed(Activity activity);

        void onMainActivityPaused(Activity activity);

        void onMainActivityDestroyed(Activity activity);
    }
}
