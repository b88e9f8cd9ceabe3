/*
 * Checks that the overlay dialog follows a view tagged "us-modal-controller". After start-up with
 * nothing mounted, the overlay hides itself within a second. Mounting such a view under the root
 * shows the overlay with focus allowed, and removing it hides the overlay and sets
 * FLAG_NOT_FOCUSABLE again. Views are built through UIImplementation the way JS would build them,
 * and each batch is applied with dispatchViewUpdates followed by an idle.
 */
package com.zenbevio.unitysocial;

import android.app.Dialog;
import android.os.Looper;

import com.facebook.react.JavaScriptSide;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.UIImplementation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ModalOverlayTest {
    @Test
    public void modalControllerShowsTheOverlayFocusableUntilRemoved() throws Exception {
        SdkRun.ready();
        // The first JS call is runApplication, and its second argument carries the root tag that
        // the views below are attached to.
        int root = ((ReadableMap) JavaScriptSide.calls().get(0).args[1]).getInt("rootTag");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // empty overlay hides itself
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        UIImplementation ui = JavaScriptSide.uiManager();
        ui.createView(2, "RCTView", root, JavaOnlyMap.of("testID", "us-modal-controller"));
        ui.createView(3, "USSwitch", root, null);
        // The fourth and fifth arguments are the child tags to add and their indices, so view 3
        // goes in at index 0 of view 2, and view 2 goes in at index 0 of the root next.
        ui.manageChildren(2, null, null, JavaOnlyArray.of(3), JavaOnlyArray.of(0), null);
        ui.manageChildren(root, null, null, JavaOnlyArray.of(2), JavaOnlyArray.of(0), null);
        ui.dispatchViewUpdates(1);
        SdkRun.idle();
        Dialog overlay = ShadowDialog.getLatestDialog();
        assertTrue(overlay.isShowing());
        // Zero means FLAG_NOT_FOCUSABLE is cleared, so the overlay can take input focus while the
        // controller view is mounted.
        assertEquals(0, overlay.getWindow().getAttributes().flags & FLAG_NOT_FOCUSABLE);

        // The last argument is the list of indices to remove, so index 0 removes view 2 along with
        // its child.
        ui.manageChildren(root, null, null, null, null, JavaOnlyArray.of(0));
        ui.dispatchViewUpdates(2);
        SdkRun.idle();
        assertFalse(overlay.isShowing());
        assertEquals(FLAG_NOT_FOCUSABLE, overlay.getWindow().getAttributes().flags & FLAG_NOT_FOCUSABLE);
    }
}
