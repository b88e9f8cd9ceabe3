/*
 * Checks that with no manifest server set, the default URL ends with a density suffix taken from
 * the screen qualifier. It then checks that setManifestServer accepts a URL on one host but
 * ignores a URL on another host and a string that is not a URL, so the last accepted value stays
 * in place.
 */
package com.zenbevio.unitysocial;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class ManifestServerTest {
    @Test
    public void defaultUrlHasTheDensityAndOnlyAllowedHostsAreKept() {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        UnitySocial social = UnitySocial.createInstance(activity);
        social.initialize(activity, "test-client");
        assertEquals("https://manifest.sdk-vendor.example/manifest?build=23560&branch=v0.15.0&sdk=0.15.0"
                + "&platform=android&density=2x", social.getManifestServer());

        String allowed = "https://bundles.partner-vendor.example/manifest";
        social.setManifestServer(allowed);
        assertEquals(allowed, social.getManifestServer());
        // Neither this setting nor the next one replaces the earlier value; the assertion below
        // checks the allowed URL is still there.
        social.setManifestServer("https://bundles.elsewhere.example/manifest");
        social.setManifestServer("not a url");
        assertEquals(allowed, social.getManifestServer());
    }
}
