/*
 * Static facade over GameServicesNativeWrapper in which each public call forwards its arguments
 * unchanged, except sendEvent, which first flattens a map. Session notifications flow the other
 * way through the private onStartSession, onEndSession and onCancelSession methods. These hand
 * each notification to the single listener stored by setSessionCallbacks and drop it when none is
 * set.
 */
package com.zenbevio.unitysocial;

import com.zenbevio.unitysocial.internal.annotation.Keep;
import com.zenbevio.unitysocial.communication.GameServicesNativeWrapper;

import java.util.Map;
import java.util.Set;

@Keep
public class PlaySession
{
    @Keep
    public interface PlaySessionEventListener
    {
        void onStartSession(String sessionId);
        void onEndSession();
        void onCancelSession();
    }

    /**
     * One shared listener for the whole process. setSessionCallbacks replaces it, and passing null
     * silences the callbacks.
     */
    static PlaySessionEventListener listener = null;

    public static void init(String clientID, String bakedAchievements, String bakedLeaderboards)
    {
        GameServicesNativeWrapper.initialize(clientID, bakedAchievements, bakedLeaderboards);
    }

    public static void begin()
    {
        GameServicesNativeWrapper.playSessionBegin();
    }

    public static void end()
    {
        GameServicesNativeWrapper.playSessionEnd();
    }

    public static void pause()
    {
        GameServicesNativeWrapper.playSessionPause();
    }

    public static void resume()
    {
        GameServicesNativeWrapper.playSessionResume();
    }

    public static boolean isActive()
    {
        return GameServicesNativeWrapper.playSessionIsActive();
    }

    public static void activateTag(String tag)
    {
        GameServicesNativeWrapper.playSessionActivateTag(tag);
    }

    public static void deactivateTag(String tag)
    {
        GameServicesNativeWrapper.playSessionDeactivateTag(tag);
    }

    public static void cancel()
    {
        GameServicesNativeWrapper.playSessionCancel();
    }

    public static void sendEvent(Map<String, Double> sessionEvent)
    {
        // Converts the map into parallel arrays by looking up each value by its key in array
        // order, so index i of both arrays matches. For {"score"=3.0, "time"=12.5} this gives keys
        // [score, time] and values [3.0, 12.5], in the key set's iteration order. A null value
        // throws on doubleValue, and an empty map sends zero-length arrays.
        Set<String> keys = sessionEvent.keySet();
        String[] keysArray = new String[keys.size()];
        keys.toArray(keysArray);

        double[] valuesArray = new double[keysArray.length];
        for (int i = 0; i < keysArray.length; i++)
        {
            valuesArray[i] = sessionEvent.get(keysArray[i]).doubleValue();
        }

        // No tags are ever sent from this method.
        String[] tagsArray = new String[0];
        GameServicesNativeWrapper.playSessionSendEvent(keysArray, valuesArray, tagsArray);
    }

    @Keep
    private static void onStartSession(String sessionId) {
        if (listener != null) {
            listener.onStartSession(sessionId);
        }
    }

    @Keep
    private static void onEndSession() {
        if (listener != null) {
            listener.onEndSession();
        }
    }

    @Keep
    private static void onCancelSession() {
        if (listener != null) {
            listener.onCancelSession();
        }
    }

    public static void setSessionCallbacks(PlaySessionEventListener newListener)
    {
        listener = newListener;
    }
}
