/*
 * Abstract entry point for the SDK, obtained through createInstance rather than a constructor.
 * createInstance first runs SdkInitializer with the application context, then loads the concrete
 * class UnitySocialImpl by name through reflection. A RuntimeException from initialization, or any
 * of the three caught reflective failures, yields a DummyUnitySocial instead of an error. The
 * non-abstract overloads supply defaults: null push options, the "UnitySocialUI" module name and
 * an empty entry point URL.
 */
package com.zenbevio.unitysocial;

import android.app.Activity;
import android.os.Bundle;

import com.zenbevio.unitysocial.internal.annotation.Keep;
import com.zenbevio.unitysocial.logging.Logger;
import com.zenbevio.unitysocial.pushnotification.PushNotificationOptions;

import java.util.Map;

@Keep
public abstract class UnitySocial
{
    /**
     * Base callback with a no-op initialized method, so subclasses override only what they use.
     */
    @Keep
    public static class Listener
    {
        public void initialized(final boolean successful) {
        }
    }

    public static UnitySocial createInstance(Activity activity) {
        UnitySocial unitySocial = null;
        try {
            SdkInitializer.initialize(activity.getApplicationContext());
        } catch (RuntimeException e) {
            Logger.warn("Something went wrong. Disabling HeyPlay.");
            return new DummyUnitySocial();
        }

        try {
            // Looking the class up by name means the implementation is linked only at run time.
            // newInstance needs an accessible no-argument constructor, and an exception thrown by
            // that constructor is not among those caught below.
            Class clazz = Class.forName("com.zenbevio.unitysocial.UnitySocialImpl");
            unitySocial = (UnitySocial) clazz.newInstance();
        } catch (ClassNotFoundException e) {
            Logger.error("Can't find UnitySocial implementation :(");
            unitySocial = new DummyUnitySocial();
        } catch (InstantiationException e) {
            Logger.error("Can't instantiate UnitySocial implementation :(");
            unitySocial = new DummyUnitySocial();
        } catch (IllegalAccessException e) {
            Logger.error("Can't access UnitySocial implementation :(");
            unitySocial = new DummyUnitySocial();
        }
        return unitySocial;
    }

    public abstract boolean isSupported();

    public abstract void initialize(Activity mainActivity, String clientId, PushNotificationOptions options);

    /**
     * Passes null push notification options to the abstract overload.
     */
    public void initialize(Activity mainActivity, String clientId) {
        initialize(mainActivity, clientId, null);
    }

    public abstract boolean isReady();

    public abstract void attachToWindow(String moduleName);

    public void attachToWindow() {
        attachToWindow("UnitySocialUI");
    }

    public abstract void hideNotifications();

    public abstract void showNotifications();

    public abstract void startSession();

    public abstract void endSession(Bundle results);

    public abstract void setManifestServer(String manifestServer);
    public abstract String getManifestServer();

    public abstract void setColorTheme(final Bundle theme);

    public abstract void setFlags(final String[] flags);
    public abstract void addTags(final String[] tags);
    public abstract void removeTags(final String[] tags);

    public abstract void setEntryPointState(Map<String, Object> entryPointState);

    public abstract Map<String, Object> getEntryPointState();

    public abstract void disableEntryPointUpdates();

    public abstract void enableEntryPointUpdates(int size);

    public abstract Listener getListener();

    public abstract void setListener(Listener listener);

    public abstract void entryPointClicked(String url);

    public void entryPointClicked() {
        entryPointClicked("");
    }
}
