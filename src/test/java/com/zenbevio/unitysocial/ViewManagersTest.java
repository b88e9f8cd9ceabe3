/*
 * Checks that USModalHostView and USSwitch can be created under root tag 1 and appear in the
 * overlay as views found by their React tags. A switch value set from JS sends nothing back, while
 * a user tap sends a topChange event with the new value.
 */
package com.zenbevio.unitysocial;

import android.view.View;
import android.widget.Switch;

import com.facebook.react.JavaScriptSide;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.uimanager.UIImplementation;
import com.facebook.react.views.view.ReactViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ViewManagersTest {
    @Test
    public void modalHostAndSwitchAreCreatedAndUserTogglesReachJs() throws Exception {
        SdkRun.ready();
        UIImplementation ui = JavaScriptSide.uiManager();
        ui.createView(2, "USModalHostView", 1, null);
        ui.createView(3, "USSwitch", 1, JavaOnlyMap.of("value", true));
        ui.manageChildren(1, null, null, JavaOnlyArray.of(2), JavaOnlyArray.of(0), null);
        ui.manageChildren(2, null, null, JavaOnlyArray.of(3), JavaOnlyArray.of(0), null);
        ui.dispatchViewUpdates(1);
        // Cleared before the idle that applies the views, so the empty list below shows that
        // setting value from JS emitted no event.
        JavaScriptSide.clearCalls();
        SdkRun.idle();
        // The views are looked up by their React tags as view ids, under the overlay's root view
        // with tag 1.
        View root = ShadowDialog.getLatestDialog().findViewById(1);
        assertTrue(root.findViewById(2) instanceof ReactViewGroup);
        Switch sw = root.findViewById(3);
        assertTrue(sw.isChecked());
        assertEquals("[]", SdkRun.js());
        sw.performClick();
        // The switch started checked from the value prop, so the tap turns it off and reports
        // false.
        assertEquals("[RCTEventEmitter.receiveEvent(3, \"topChange\", {\"value\":false})]", SdkRun.js());
    }
}
