/*
 * Computes the MD5 digest of a string as lowercase hex and hands it back to script code through a
 * callback. The callback receives a single array holding null and then the hash.
 */
package com.zenbevio.unitysocial.modules;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.zenbevio.unitysocial.logging.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class USCryptoModule extends ReactContextBaseJavaModule {

    public USCryptoModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "USCrypto";
    }

    @ReactMethod
    public void getMD5(String s, Callback cb) {
        String md5 = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the hash of non-ASCII input depends
            // on that encoding.
            md.update(s.getBytes());
            byte[] digest = md.digest();
            StringBuffer stringBuffer = new StringBuffer();
            // Worked example: a byte 0x0A gives "0" plus "a" = "0a", and 0xFF gives "ff". The 16
            // digest bytes therefore always produce 32 characters.
            for (int i = 0; i < digest.length; i++) {
                // Each byte is written as two hex digits
                if ((digest[i] & 0xFF) < 0x10)
                    stringBuffer.append('0');
                stringBuffer.append(Integer.toHexString(digest[i] & 0xFF));
            }
            md5 = stringBuffer.toString();
        } catch (NoSuchAlgorithmException e) {
            // If MD5 is unavailable, md5 stays an empty string and the callback below still runs
            // with it.
            Logger.error("MD5 error...");
        }

        WritableArray arr = Arguments.createArray();
        arr.pushNull();
        arr.pushString(md5);
        // The callback receives one argument: an array whose first element is null and whose
        // second is the hex string.
        cb.invoke(arr);
    }
}
