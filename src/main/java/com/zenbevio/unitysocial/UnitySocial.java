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
        } catch (RuntimeException errMsg) {
            Logger.warn("Something went wrong. Disabling HeyPlay.");
            unitySocial = new DummyUnitySocial();
            return unitySocial;
        }

        try {
            Class clazz = Class.forName("com.zenbevio.unitysocial.UnitySocialImpl");
            Object instance = clazz.newInstance();
            unitySocial = (UnitySocial) instance;
        } catch (ClassNotFoundException errMsg) {
            Logger.error("Can't find UnitySocial implementation :(");
            unitySocial = new DummyUnitySocial();
        } catch (InstantiationException errMsg) {
            Logger.error("Can't instantiate UnitySocial implementation :(");
            unitySocial = new DummyUnitySocial();
        } catch (IllegalAccessException errMsg) {
            Logger.error("Can't access UnitySocial implementation :(");
            unitySocial = new DummyUnitySocial();
        }
        return unitySocial;
    }

    public abstract boolean isSupported();

    public abstract void initialize(Activity mainActivity, String clientId, PushNotificationOptions options);

    public void initialize(Activity mainActivity, String clientId) {
        initialize(mainActivity, clientId, null);
    }

    public abstract boolean isReady();

    public abstract void attachToWindow(String hierarchyName);

    public void attachToWindow() {
        attachToWindow("UnitySocialUI");
    }

    public abstract void hideNotifications();

    public abstract void showNotifications();

    public abstract void startSession();

    public abstract void endSession(Bundle spotParams);

    public abstract void setManifestServer(String manifestServer);
    public abstract String getManifestServer();

    public abstract void setColorTheme(final Bundle theme);

    public abstract void setFlags(final String[] flags);
    public abstract void addTags(final String[] tags);
    public abstract void removeTags(final String[] tags);

    public abstract void setEntryPointState(Map<String, Object> entryPointState);

    public abstract Map<String, Object> getEntryPointState();

    public abstract void disableEntryPointUpdates();

    public abstract void enableEntryPointUpdates(int frequency);

    public abstract Listener getListener();

    public abstract void setListener(Listener listener);

    public abstract void entryPointClicked(String spotConfig);

    public void entryPointClicked() {
        entryPointClicked("");
    }
}
