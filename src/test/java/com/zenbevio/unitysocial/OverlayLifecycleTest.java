/*
 * Checks that the overlay dialog follows the game activity: it hides on pause and shows again on
 * resume. A back key released inside the overlay reaches JS as hardwareBackPress. Destroying the
 * activity unmounts the React root with tag 1 and leaves the overlay hidden.
 */
package com.zenbevio.unitysocial;

import android.app.Dialog;
import android.app.Instrumentation;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OverlayLifecycleTest {
    @Test
    public void overlayFollowsTheGameActivityAndPassesBackToJs() throws Exception {
        SdkRun run = SdkRun.ready();
        Instrumentation android = new Instrumentation();
        Dialog overlay = ShadowDialog.getLatestDialog();
        assertTrue(overlay.isShowing());
        android.callActivityOnPause(run.activity);
        SdkRun.idle();
        assertFalse(overlay.isShowing());
        android.callActivityOnResume(run.activity);
        SdkRun.idle();
        // The dialog is looked up again after resume, so the assertion holds whether the SDK
        // reshows the same dialog or a new one.
        overlay = ShadowDialog.getLatestDialog();
        assertTrue(overlay.isShowing());

        // Only the key-up is dispatched, and it alone is expected to produce the hardwareBackPress
        // event.
        overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(SdkRun.js().endsWith("RCTDeviceEventEmitter.emit(\"hardwareBackPress\", null)]"));
        // After destroy, the last JS call must be the unmount of root tag 1.
        android.callActivityOnDestroy(run.activity);
        SdkRun.idle();
        assertTrue(SdkRun.js().endsWith("AppRegistry.unmountApplicationComponentAtRootTag(1)]"));
        assertFalse(overlay.isShowing());
    }
}
