// Stand-in for Unity's player (com.unity3d.player.UnityPlayer): the game engine is not available here.
// UnitySendMessage delivers each message to the "Unity side", which keeps them in order for a reader and logs them.
package com.unity3d.player;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    private static final String TAG = "Unity";
    private static final List<String[]> messages = new ArrayList<String[]>();

    /** How Java reaches a C# object of the game: calls {@code method} on {@code gameObject} with {@code message}. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        synchronized (messages) {
            messages.add(new String[] { gameObject, method, message });
        }
        String line = "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")";
        try {
            Log.i(TAG, line);
        } catch (RuntimeException | LinkageError e) { // outside an Android runtime
            System.out.println(TAG + ": " + line);
        }
    }

    /** The messages received by the Unity side so far, in order: a copy, each {gameObject, method, message}. */
    public static List<String[]> receivedMessages() {
        synchronized (messages) {
            List<String[]> copy = new ArrayList<String[]>();
            for (String[] m : messages) {
                copy.add(m.clone());
            }
            return copy;
        }
    }
}
