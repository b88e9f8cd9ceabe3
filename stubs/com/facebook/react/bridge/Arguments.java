// Stand-in for React Native (bridge data): builds the maps and arrays Java hands to JS.
package com.facebook.react.bridge;

import android.os.Bundle;

import java.lang.reflect.Array;
import java.util.List;

public class Arguments {
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }

    /** The arguments of a JS call: booleans, numbers (as doubles), strings, maps, arrays and nulls. */
    public static WritableNativeArray fromJavaArgs(Object[] args) {
        WritableNativeArray arguments = new WritableNativeArray();
        for (Object argument : args) {
            // Any WritableMap or WritableArray is pushed as it is, a JavaOnlyMap included. RN's
            // fromJavaArgs accepts only its native map and array classes and throws on other
            // classes.
            if (argument == null || argument instanceof Boolean || argument instanceof String
                    || argument instanceof WritableMap || argument instanceof WritableArray) {
                arguments.pushValue(argument);
            } else if (argument instanceof Integer || argument instanceof Double || argument instanceof Float) {
                arguments.pushValue(((Number) argument).doubleValue());
            } else {
                throw new RuntimeException("Cannot convert argument of type " + argument.getClass());
            }
        }
        return arguments;
    }

    /** A map of the bundle's values; nested bundles become maps, arrays and lists become arrays. */
    @SuppressWarnings("deprecation")
    public static WritableMap fromBundle(Bundle bundle) {
        JavaOnlyMap map = new JavaOnlyMap();
        for (String key : bundle.keySet()) {
            map.putValue(key, fromBundleValue(bundle.get(key)));
        }
        return map;
    }

    private static Object fromBundleValue(Object value) {
        if (value == null || value instanceof Boolean || value instanceof String || value instanceof Integer) {
            return value;
        } else if (value instanceof Number) {
            return ((Number) value).doubleValue();
        } else if (value instanceof CharSequence) {
            return value.toString();
        } else if (value instanceof Bundle) {
            return fromBundle((Bundle) value);
        } else if (value.getClass().isArray()) {
            JavaOnlyArray array = new JavaOnlyArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                array.pushValue(fromBundleValue(Array.get(value, i)));
            }
            return array;
        } else if (value instanceof List) {
            JavaOnlyArray array = new JavaOnlyArray();
            for (Object item : (List<?>) value) {
                array.pushValue(fromBundleValue(item));
            }
            return array;
        }
        throw new IllegalArgumentException("Could not convert " + value.getClass());
    }
}
