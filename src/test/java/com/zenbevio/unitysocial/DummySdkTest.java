/*
 * Checks that below API 16 createInstance returns DummyUnitySocial, which accepts initialize and
 * shows the "unavailable" dialog when an entry point is clicked.
 */
package com.zenbevio.unitysocial;

import android.app.AlertDialog;
import android.os.Build;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DummySdkTest {
    @Test
    public void belowApi16TheDummySdkShowsTheDisabledDialogOnClick() {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is lowered to 15 only around createInstance and then restored, so the rest of
        // the test runs at the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 15);
        UnitySocial social = UnitySocial.createInstance(activity);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        assertTrue(social instanceof DummyUnitySocial);

        // The dummy accepts initialize, and a click shows the disabled dialog.
        social.initialize(activity, "test-client");
        social.entryPointClicked("heyplay://feed");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("HeyPlay is unavailable", shadowOf(dialog).getTitle().toString());
    }
}
