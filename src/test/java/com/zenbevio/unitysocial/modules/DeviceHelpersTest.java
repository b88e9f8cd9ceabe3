/*
 * Checks the helper modules JS calls for device data. USHelperUtils reports device info with the
 * package name and phone interface type, reports the build environment as "production", and gives
 * the user name from a device account, rejecting when no account exists. USPhoneNumber reports the
 * SIM country and country metadata, and answers phone-number info. USCrypto hashes a string with
 * MD5.
 */
package com.zenbevio.unitysocial.modules;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.telephony.TelephonyManager;

import com.facebook.react.bridge.JavaOnlyMap;
import com.zenbevio.unitysocial.SdkRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceHelpersTest {
    /**
     * Runs getUserName on its own thread and waits until that thread ends or parks in WAITING;
     * await then idles the main looper until the answer is set.
     */
    static Object[] userName(USHelperUtilsModule helper) throws Exception {
        SdkRun.Answer a = new SdkRun.Answer();
        Thread t = new Thread(() -> helper.getUserName(a));
        t.start();
        while (t.isAlive() && t.getState() != Thread.State.WAITING) Thread.sleep(5);
        return a.await();
    }

    @Test
    public void helpersAnswerJs() throws Exception {
        SdkRun.ready();
        USHelperUtilsModule helper = SdkRun.module("USHelperUtils");
        SdkRun.Answer a = new SdkRun.Answer();
        helper.collectDeviceInfo(a);
        // collectDeviceInfo answers before it returns, so the payload is read directly from index
        // 1.
        String info = a.value[1].toString();
        assertTrue(info, info.contains("\"bundle_id\":\"" + RuntimeEnvironment.getApplication().getPackageName() + "\""));
        assertTrue(info, info.contains("\"interface_type\":\"phone\""));
        helper.sniffBuildEnvironment(a);
        assertEquals("production", a.value[1]);
        // With no account on the device the call rejects; after adding one, it resolves with that
        // account's name.
        assertEquals("reject", userName(helper)[0]);
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("ann@example.com", "com.google"));
        assertArrayEquals(new Object[]{"resolve", "ann@example.com"}, userName(helper));

        USPhoneNumberModule phone = SdkRun.module("USPhoneNumber");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimCountryIso("fr");
        // The country code follows the SIM country set just above.
        phone.getCountryCode(a);
        assertEquals("fr", a.value[1]);
        phone.getMetadata(a);
        assertTrue(a.value[1].toString().contains("{\"name\":\"France\",\"code\":\"FR\",\"countryCode\":33}"));
        // An empty input map gets the fixed answer {"TEST":"TEST"}.
        phone.getPhoneNumberInfo(JavaOnlyMap.of(), a);
        assertEquals("{\"TEST\":\"TEST\"}", a.value[1].toString());
        ((USCryptoModule) SdkRun.module("USCrypto")).getMD5("abc", a);
        // getMD5 calls back with one argument, a two-element array of error and hash; "abc" gives
        // the standard MD5 digest shown.
        assertEquals("[null,\"900150983cd24fb0d6963f7d28e17f72\"]", String.valueOf(a.value[0]));
    }
}
