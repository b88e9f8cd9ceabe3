/*
 * Checks that with GameServer.start(true) the SDK reports not initialized, and that clicking an
 * entry point shows the "unavailable" dialog.
 */
package com.zenbevio.unitysocial;

import android.app.AlertDialog;

import example.sdkvendor.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DisabledManifestTest {
    @Test
    public void disabledManifestGivesInitializedFalseAndClickShowsTheDisabledDialog() throws Exception {
        SdkRun run = new SdkRun(GameServer.start(true), null).begin();
        assertEquals(Arrays.asList(false), run.initialized);

        // Clicking while disabled shows a dialog instead of opening the link.
        run.social.entryPointClicked("heyplay://feed");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("HeyPlay is unavailable", shadowOf(dialog).getTitle().toString());
    }
}
