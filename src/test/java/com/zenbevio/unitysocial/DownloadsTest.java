/*
 * Checks that USNetworkHelpers saves downloads under their MD5 name, including into another
 * filesystem, and rejects a 404. It also checks that USFontLoader registers a downloaded font with
 * ReactFontManager and reports bad URLs and failed downloads.
 */
package com.zenbevio.unitysocial;

import com.facebook.react.views.text.ReactFontManager;
import com.zenbevio.unitysocial.modules.USFontLoaderModule;
import com.zenbevio.unitysocial.modules.USNetworkHelpersModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    @Test
    public void filesAreSavedUnderTheirMd5AndTheFontIsRegistered() throws Exception {
        String url = SdkRun.ready().server.getBaseUrl() + "fonts/unity.ttf";
        USNetworkHelpersModule net = SdkRun.module("USNetworkHelpers");
        USFontLoaderModule fonts = SdkRun.module("USFontLoader");
        byte[] ttf = Files.readAllBytes(new File("stubs/example/sdkvendor/bundle/fonts/unity.ttf").toPath());
        String dir = Files.createTempDirectory("dl").toString();
        // Expected name: the MD5 of the bytes as 32 lowercase hex digits, zero-padded by %032x,
        // plus ".ttf".
        File file = new File(dir, String.format("%032x.ttf", new BigInteger(1, MessageDigest.getInstance("MD5").digest(ttf))));

        SdkRun.Answer a = new SdkRun.Answer();
        net.downloadRemoteFile(url, dir, a);
        // Index 1 of the answer holds the result map with localFile, size and the response
        // headers.
        String map = a.await()[1].toString();
        assertArrayEquals(ttf, Files.readAllBytes(file.toPath()));
        assertTrue(map, map.contains("\"localFile\":\"" + file + "\"") && map.contains("\"size\":" + ttf.length)
                && map.contains("\"Content-type\":\"font/ttf\""));

        String otherDisk = Files.createTempDirectory(Paths.get("/dev/shm"), "dl").toString(); // not the temp files' filesystem
        a = new SdkRun.Answer();
        net.downloadRemoteFile(url, otherDisk, a);
        // Saving across filesystems must still resolve and write the same bytes.
        assertEquals("resolve", a.await()[0]);
        assertArrayEquals(ttf, Files.readAllBytes(new File(otherDisk, file.getName()).toPath()));

        a = new SdkRun.Answer();
        fonts.loadFontAtURL(url, a);
        // A successful font load answers with two nulls.
        assertArrayEquals(new Object[2], a.await());
        // the legacy-graphics Typeface of createFromFile is named after the downloaded temp file
        assertTrue(shadowOf(ReactFontManager.getInstance().getTypeface("unity", 0, null))
                .getFontDescription().getFamilyName().startsWith("unity.ttf"));

        a = new SdkRun.Answer();
        net.downloadRemoteFile(url + "x", dir, a);
        // A 404 rejects, with the status in the exception message.
        assertEquals("reject", a.await()[0]);
        assertEquals("Server responded with status 404", ((Exception) a.value[1]).getMessage());
        a = new SdkRun.Answer();
        fonts.loadFontAtURL("x", a);
        // A URL without a protocol fails before any download, while a 404 gives the generic
        // download message.
        assertEquals("{\"message\":\"Malformed URL: no protocol: x\"}", a.await()[0].toString());
        a = new SdkRun.Answer();
        fonts.loadFontAtURL(url + "x", a);
        assertEquals("{\"message\":\"Font download failed\"}", a.await()[0].toString());
    }
}
