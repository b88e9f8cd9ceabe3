/*
 * Checks the permission path JS uses. askForPermission starts DummyActivity from the game
 * activity, the dummy requests the permission, and its result resolves the promise with true or
 * false. A storage denial for which a rationale should be shown opens a dialog with the storage
 * rationale text. A permission that is already granted resolves without starting any activity, and
 * once the game activity is destroyed the ask is rejected. DummyActivity also launches a
 * PendingIntent passed as "gms_resolution" and reports the result through a local broadcast.
 */
package com.zenbevio.unitysocial;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.zenbevio.unitysocial.modules.USAndroidPermissionModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static android.Manifest.permission.*;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    /**
     * Robolectric only records the activities the SDK starts, so the test builds DummyActivity
     * itself from the recorded intent.
     */
    static DummyActivity dummy(Intent intent) {
        return Robolectric.buildActivity(DummyActivity.class, intent).setup().get();
    }

    @Test
    public void dummyActivityAsksAndThePromiseGetsTheAnswer() throws Exception {
        SdkRun run = SdkRun.ready();
        USAndroidPermissionModule js = SdkRun.module("USAndroidPermission");
        ShadowActivity game = shadowOf(run.activity);
        // The Answer serves as the Promise that JS would pass; index 0 of its value holds
        // "resolve" or "reject", and index 1 holds the payload.
        SdkRun.Answer a = new SdkRun.Answer();
        js.askForPermission(CAMERA, a);
        DummyActivity dummy = dummy(game.getNextStartedActivity());
        assertEquals(CAMERA, shadowOf(dummy).getLastRequestedPermission().requestedPermissions[0]);
        dummy.onRequestPermissionsResult(0, new String[]{CAMERA}, new int[]{PERMISSION_GRANTED});
        // The grant result passed in decides the boolean the promise resolves with: GRANTED gives
        // true.
        assertEquals(true, a.await()[1]);

        a = new SdkRun.Answer();
        js.askForPermission(READ_CONTACTS, a);
        dummy(game.getNextStartedActivity()).onRequestPermissionsResult(2, new String[]{READ_CONTACTS}, new int[]{PERMISSION_DENIED});
        assertEquals(false, a.await()[1]);

        // The earlier Answer is reused here because only the rationale dialog is checked, not the
        // promise.
        js.askForPermission(WRITE_EXTERNAL_STORAGE, a);
        dummy = dummy(game.getNextStartedActivity());
        // The rationale flag is set before the result arrives, so the denial below takes the
        // rationale branch and shows the dialog.
        shadowOf(dummy.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        dummy.onRequestPermissionsResult(1, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PERMISSION_DENIED});
        assertEquals(dummy.getString(R.string.storage_permission_rationale),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The permission is granted up front, so the ask below resolves before it returns, and
        // value is read directly without await.
        shadowOf(run.activity.getApplication()).grantPermissions(CAMERA);
        a = new SdkRun.Answer();
        js.askForPermission(CAMERA, a);
        assertEquals(true, a.value[1]);

        // GMS sign-in resolution: its result is broadcast locally
        dummy = dummy(new Intent(run.activity, DummyActivity.class).putExtra("com.zenbevio.unitysocial.DUMMY_ACTIVITY_PERMISSION_NAME", 5)
                .putExtra("gms_resolution", PendingIntent.getActivity(run.activity, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE)));
        // A one-element array lets the anonymous receiver hand the intent back to the test method.
        Intent[] got = new Intent[1];
        LocalBroadcastManager.getInstance(run.activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got[0] = intent;
            }
        }, new IntentFilter("com.zenbevio.unitysocial.internal.GMSResolved"));
        // The request code is taken from the intent-sender request the dummy made, so the result
        // matches the launch of the PendingIntent.
        dummy.onActivityResult(shadowOf(dummy).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, null);
        SdkRun.idle();
        assertTrue(got[0].getBooleanExtra("com.zenbevio.unitysocial.internal.GMSResult", false));

        new Instrumentation().callActivityOnDestroy(run.activity); // nothing to ask from
        a = new SdkRun.Answer();
        js.askForPermission(CAMERA, a);
        // With no game activity left, the ask is expected to reject at once.
        assertEquals("reject", a.value[0]);
    }
}
