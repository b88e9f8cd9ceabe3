/*
 * Downloads a font file from a URL into a temporary file, builds a Typeface from it, and registers
 * that Typeface with ReactFontManager under the family "unity" in normal style. Each failure calls
 * the callback with an error map holding a "message" and null, then returns. Success calls it with
 * two nulls. The temporary file is deleted after the download, whether it succeeds or fails.
 */
package com.zenbevio.unitysocial.modules;

import android.graphics.Typeface;
import android.os.Bundle;
import android.webkit.URLUtil;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.views.text.ReactFontManager;
import com.zenbevio.unitysocial.communication.FileDownloadTask;
import com.zenbevio.unitysocial.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class USFontLoaderModule extends ReactContextBaseJavaModule {

    public USFontLoaderModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "USFontLoader";
    }

    @ReactMethod
    public void loadFontAtURL(String urlString, final Callback callback) {
        // A single bundle is shared by all failure paths. Each path sets one message and returns,
        // so only one message is ever sent.
        final Bundle error = new Bundle();

        final URL url;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            error.putString("message", "Malformed URL: " + e.getMessage());
            callback.invoke(Arguments.fromBundle(error), null);
            return;
        }

        // The guessed file name serves only as the temp-file prefix. A null suffix makes
        // createTempFile append ".tmp", and the system adds a unique part in between.
        final String fontFileName = URLUtil.guessFileName(urlString, null, null);

        final File destination;
        try {
            destination = File.createTempFile(fontFileName, null);
        } catch (IOException e) {
            error.putString("message", "Creating temporary file failed: " + e.getMessage());
            callback.invoke(Arguments.fromBundle(error), null);
            return;
        }

        Logger.debug("Loading font from: " + url);
        new FileDownloadTask(url, destination) {

            @Override
            protected void onPostExecute(Object result) {
                // The download result is cast to Boolean and passed on; false means the file was
                // not fetched.
                this.onFontDownloaded((Boolean)result);
            }

            protected void onFontDownloaded(Boolean result) {
                if (!result) {
                    // A failed download removes whatever partial file exists before reporting the
                    // error.
                    destination.delete();
                    error.putString("message", "Font download failed");
                    callback.invoke(Arguments.fromBundle(error), null);
                    return;
                }

                String localfile = destination.getPath();
                Typeface tf = Typeface.createFromFile(localfile);
                // The file is no longer needed once Typeface.createFromFile has read it, so it is
                // deleted whether or not a valid Typeface came back.
                destination.delete();
                if (tf == null) {
                    error.putString("message", "Invalid font");
                    callback.invoke(Arguments.fromBundle(error), null);
                    return;
                }
                Logger.debug("Font download successful. Local file: " + localfile);
                // Only the NORMAL style of family "unity" is set, and each successful load
                // replaces the Typeface registered before it.
                ReactFontManager.getInstance().setTypeface("unity", Typeface.NORMAL, tf);

                callback.invoke(null, null);
            }
        }.execute();
    }
}
