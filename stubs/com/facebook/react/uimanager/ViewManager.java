// Stand-in for React Native (UI): creates the native views of one JS view class and applies their @ReactProp props.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class ViewManager<T extends View, C extends ReactShadowNode> {
    /** The JS view class this manager creates views for. */
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    public final T createView(ThemedReactContext reactContext) {
        return createViewInstance(reactContext);
    }

    /** Calls the @ReactProp setter of each prop that has one. */
    public final void updateProperties(T viewToUpdate, ReactStylesDiffMap props) {
        ReadableMap map = props.backingMap;
        ReadableMapKeySetIterator keys = map.keySetIterator();
        while (keys.hasNextKey()) {
            String name = keys.nextKey();
            for (Method method : getClass().getMethods()) {
                ReactProp prop = method.getAnnotation(ReactProp.class);
                if (prop != null && prop.name().equals(name) && method.getParameterTypes().length == 2) {
                    try {
                        method.invoke(this, viewToUpdate, propValue(method.getParameterTypes()[1], prop, map, name));
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        throw new RuntimeException("Error while updating prop " + name + " of " + getName(), e);
                    }
                }
            }
        }
    }

    private static Object propValue(Class<?> type, ReactProp prop, ReadableMap map, String name) {
        boolean isNull = map.isNull(name);
        if (type == boolean.class) {
            return isNull ? prop.defaultBoolean() : map.getBoolean(name);
        } else if (type == int.class) {
            return isNull ? prop.defaultInt() : map.getInt(name);
        } else if (type == float.class) {
            return isNull ? prop.defaultFloat() : (float) map.getDouble(name);
        } else if (type == double.class) {
            return isNull ? prop.defaultDouble() : map.getDouble(name);
        } else if (isNull) {
            return null;
        } else if (type == Boolean.class) {
            return map.getBoolean(name);
        } else if (type == Integer.class) {
            return map.getInt(name);
        } else if (type == String.class) {
            return map.getString(name);
        } else if (type == ReadableMap.class) {
            return map.getMap(name);
        } else if (type == ReadableArray.class) {
            return map.getArray(name);
        }
        // Setters taking Dynamic, which React Native accepts, fail here.
        throw new IllegalArgumentException("Unsupported type " + type + " of prop " + name);
    }
}
