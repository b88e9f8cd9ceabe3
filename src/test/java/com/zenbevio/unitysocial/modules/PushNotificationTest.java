/*
 * Checks the push-notification module under Robolectric: getToken rejects before SdkRun.ready(),
 * then the Firebase token reaches JS as a refresh event and through getToken, the first received
 * message is kept for getInitialNotification, and a later one is emitted to JS as a
 * received-notification event.
 */
package com.zenbevio.unitysocial.modules;

import android.content.Intent;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.zenbevio.unitysocial.SdkRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    @Test
    public void tokenRefreshedAndFirstNotificationKeptLaterOnesSentToJs() throws Exception {
        SdkRun.Answer a = new SdkRun.Answer();
        new USAndroidPushNotificationsModule(null).getToken(a); // no backend yet
        assertEquals("reject", a.value[0]);

        SdkRun run = SdkRun.ready();
        USAndroidPushNotificationsModule push = SdkRun.module("USAndroidPushNotifications");
        String token = FirebaseInstanceId.getInstance().getToken();
        // Idling the main looper for ten simulated seconds lets work posted there run before the
        // recorded JS calls are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(SdkRun.js(), SdkRun.js().contains("emit(\"USAndroidRefreshedPushNotificationToken\", \"" + token + "\")"));
        push.getToken(a);
        assertEquals(token, a.value[1]);

        run.activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", "first"));
        SdkRun.idle();
        push.getInitialNotification(a);
        // The first message was not emitted to JS; it comes back here as JSON.
        assertEquals("{\"msg\":\"first\"}", a.value[1].toString());
        run.activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", "later"));
        SdkRun.idle();
        assertTrue(SdkRun.js(), SdkRun.js().contains("emit(\"USAndroidReceivedPushNotification\", {\"msg\":\"later\"})"));
    }
}
