/*
 * Static helpers that convert between JSON, Android Bundles, React Native bridge maps and plain
 * Maps, plus timing, density, permission-code and MD5 helpers. jsonToBundle walks a JSONObject,
 * recursing into nested objects and choosing one typed Bundle array per JSON array through
 * elementType. bundleToJson converts in the other direction through toJsonValue. readableMapToJson
 * and readableArrayToJson call each other for nested maps and arrays. The class has no fields, so
 * every method works only on its arguments.
 */
package com.zenbevio.unitysocial.data;

import android.content.Context;
import android.os.Bundle;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.zenbevio.unitysocial.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversions and small helpers shared by the SDK.
 */
public final class DataUtils {
    private DataUtils() {
    }

    /**
     * Converts nanosecond timestamps to seconds; for example, a start of 1,000,000,000 and an end
     * of 2,500,000,000 give 1.5.
     */
    public static double elapsedSeconds(long startNanos, long endNanos) {
        return (endNanos - startNanos) / 1e9;
    }

    public static float getDisplayDensity(Context context) {
        // A null context falls back to a density of 1, that is, one pixel per density-independent
        // pixel.
        return context == null ? 1f : context.getResources().getDisplayMetrics().density;
    }

    /**
     * The code DummyActivity switches on for a runtime permission (0 when unknown).
     */
    public static int permissionCode(String permission) {
        // Any permission other than the three listed, including null, maps to 0.
        if (android.Manifest.permission.CAMERA.equals(permission)) {
            return 2;
        } else if (android.Manifest.permission.READ_CONTACTS.equals(permission)) {
            return 3;
        } else if (android.Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
            return 4;
        }
        return 0;
    }

    public static Bundle jsonToBundle(JSONObject json) throws JSONException {
        Bundle bundle = new Bundle();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // The checks run from most to least specific: Integer before Long before other
            // Numbers. So 5 stays an int, 5000000000 stays a long, and 2.5 becomes a double.
            Object value = json.get(key);
            if (value instanceof JSONObject) {
                bundle.putBundle(key, jsonToBundle((JSONObject) value));
            } else if (value instanceof JSONArray) {
                putJsonArray(bundle, key, (JSONArray) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Number) {
                bundle.putDouble(key, ((Number) value).doubleValue());
            } else if (value == JSONObject.NULL) {
                // JSON null is kept as a key with a null String value rather than being dropped.
                bundle.putString(key, null);
            } else {
                bundle.putString(key, value.toString());
            }
        }
        return bundle;
    }

    // Arrays of objects become Bundle[], of booleans boolean[], of ints int[], of other numbers double[];
    // everything else (strings, empty or mixed arrays) String[].
    private static void putJsonArray(Bundle bundle, String key, JSONArray array) throws JSONException {
        int length = array.length();
        // A first pass over the elements fixes the array type, so every element can then be read
        // with the matching typed getter.
        Class<?> type = elementType(array);
        if (type == JSONObject.class) {
            Bundle[] values = new Bundle[length];
            for (int i = 0; i < length; i++) {
                values[i] = jsonToBundle(array.getJSONObject(i));
            }
            bundle.putParcelableArray(key, values);
        } else if (type == Boolean.class) {
            boolean[] values = new boolean[length];
            for (int i = 0; i < length; i++) {
                values[i] = array.getBoolean(i);
            }
            bundle.putBooleanArray(key, values);
        } else if (type == Integer.class) {
            int[] values = new int[length];
            for (int i = 0; i < length; i++) {
                values[i] = array.getInt(i);
            }
            bundle.putIntArray(key, values);
        } else if (type == Number.class) {
            double[] values = new double[length];
            for (int i = 0; i < length; i++) {
                values[i] = array.getDouble(i);
            }
            bundle.putDoubleArray(key, values);
        } else {
            String[] values = new String[length];
            for (int i = 0; i < length; i++) {
                values[i] = array.getString(i);
            }
            bundle.putStringArray(key, values);
        }
    }

    private static Class<?> elementType(JSONArray array) {
        // The type starts unset, and each element either confirms it, widens an Integer/Number mix
        // to Number, or ends the scan with String. For example, [1, 2.5] goes from Integer to
        // Number and becomes double[]; [1, "a"] returns String at its second element; an empty
        // array stays unset and falls back to String.
        Class<?> type = null;
        for (int i = 0; i < array.length(); i++) {
            Object value = array.opt(i);
            // A JSON null element is classed as String, so it turns an otherwise numeric, boolean
            // or object array into a String array.
            Class<?> kind = value instanceof JSONObject ? JSONObject.class
                    : value instanceof Boolean ? Boolean.class
                    : value instanceof Integer ? Integer.class
                    : value instanceof Number ? Number.class
                    : String.class;
            if (type == null || type == kind) {
                type = kind;
            } else if ((type == Integer.class || type == Number.class) && (kind == Integer.class || kind == Number.class)) {
                type = Number.class;
            } else {
                return String.class;
            }
        }
        return type == null ? String.class : type;
    }

    /**
     * Each value goes through toJsonValue, so a Bundle made by jsonToBundle converts back with its
     * numbers, booleans, nested Bundles and arrays in JSON form, and its null Strings as JSON
     * null.
     */
    public static JSONObject bundleToJson(Bundle bundle) throws JSONException {
        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            json.put(key, toJsonValue(bundle.get(key)));
        }
        return json;
    }

    private static Object toJsonValue(Object value) throws JSONException {
        if (value == null) {
            return JSONObject.NULL;
        } else if (value instanceof Bundle) {
            return bundleToJson((Bundle) value);
        } else if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                array.put(toJsonValue(Array.get(value, i)));
            }
            return array;
        } else if (value instanceof Boolean || value instanceof Number || value instanceof String) {
            return value;
        }
        // Any other value, for example a Parcelable that is not a Bundle, is stored as its
        // toString() text.
        return value.toString();
    }

    /**
     * The lower-case hex MD5 of a file's contents, or an empty string when the file cannot be read.
     */
    public static String md5File(File file) {
        InputStream in = null;
        try {
            // Read failures and a missing MD5 algorithm end in the empty-string result, which no
            // real digest can equal, since an MD5 hex string is always 32 characters.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[16384];
            int bytes;
            while ((bytes = in.read(buffer)) != -1) {
                digest.update(buffer, 0, bytes);
            }
            return digestToHex(digest);
        } catch (IOException | NoSuchAlgorithmException e) {
            Logger.error("Failed to compute MD5 of %s: %s", file, e.getMessage());
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static String digestToHex(MessageDigest digest) {
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // The & 0xf masks drop the sign extension of negative bytes, so each byte gives
            // exactly two lowercase digits: 0x0a gives "0a" and -1 gives "ff". digest() also
            // resets the MessageDigest, so the same digest yields this hash only once.
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }

    @SuppressWarnings("unchecked")
    public static JSONObject mapToJson(Map<String, Object> map) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Map) {
                // Only nested Maps are converted, recursively; Lists and other values go to
                // JSONObject.put unchanged, and null becomes JSON null so the key is not removed.
                value = mapToJson((Map<String, Object>) value);
            }
            json.put(entry.getKey(), value == null ? JSONObject.NULL : value);
        }
        return json;
    }

    public static JSONObject readableMapToJson(ReadableMap map) throws JSONException {
        JSONObject json = new JSONObject();
        ReadableMapKeySetIterator iterator = map.keySetIterator();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            switch (map.getType(key)) {
                case Null:
                    json.put(key, JSONObject.NULL);
                    break;
                case Boolean:
                    json.put(key, map.getBoolean(key));
                    break;
                case Number:
                    // Bridge numbers are always read as doubles, so an integer 3 from JavaScript
                    // arrives as 3.0.
                    json.put(key, map.getDouble(key));
                    break;
                case String:
                    json.put(key, map.getString(key));
                    break;
                case Map:
                    json.put(key, readableMapToJson(map.getMap(key)));
                    break;
                case Array:
                    json.put(key, readableArrayToJson(map.getArray(key)));
                    break;
            }
        }
        return json;
    }

    private static JSONArray readableArrayToJson(ReadableArray array) throws JSONException {
        JSONArray json = new JSONArray();
        for (int i = 0; i < array.size(); i++) {
            switch (array.getType(i)) {
                case Null:
                    json.put(JSONObject.NULL);
                    break;
                case Boolean:
                    json.put(array.getBoolean(i));
                    break;
                case Number:
                    // As in the map case, numbers become doubles, and nested maps and arrays
                    // recurse through the two converters.
                    json.put(array.getDouble(i));
                    break;
                case String:
                    json.put(array.getString(i));
                    break;
                case Map:
                    json.put(readableMapToJson(array.getMap(i)));
                    break;
                case Array:
                    json.put(readableArrayToJson(array.getArray(i)));
                    break;
            }
        }
        return json;
    }
}
