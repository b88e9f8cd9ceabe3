// Stand-in for React Native (bridge data): a Java-backed WritableArray; toString() prints it as JSON.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JavaOnlyArray implements WritableArray {
    private final List<Object> backingList = new ArrayList<>();

    public JavaOnlyArray() {
    }

    /** An array of the given values: of(2, 3). */
    public static JavaOnlyArray of(Object... values) {
        JavaOnlyArray array = new JavaOnlyArray();
        array.backingList.addAll(Arrays.asList(values));
        return array;
    }

    void pushValue(Object value) {
        backingList.add(value);
    }

    @Override
    public int size() {
        return backingList.size();
    }

    @Override
    public boolean getBoolean(int index) {
        return (Boolean) backingList.get(index);
    }

    @Override
    public double getDouble(int index) {
        return ((Number) backingList.get(index)).doubleValue();
    }

    @Override
    public int getInt(int index) {
        return ((Number) backingList.get(index)).intValue();
    }

    @Override
    public String getString(int index) {
        return (String) backingList.get(index);
    }

    @Override
    public ReadableArray getArray(int index) {
        return (ReadableArray) backingList.get(index);
    }

    @Override
    public ReadableMap getMap(int index) {
        return (ReadableMap) backingList.get(index);
    }

    @Override
    public ReadableType getType(int index) {
        return JavaOnlyMap.typeOf(backingList.get(index));
    }

    @Override
    public void pushNull() {
        backingList.add(null);
    }

    @Override
    public void pushString(String value) {
        backingList.add(value);
    }

    @Override
    public void pushMap(WritableMap map) {
        backingList.add(map);
    }

    /**
     * RN's JavaOnlyArray prints its backing list's own toString. This stub prints JSON instead, so
     * 2.0 shows as 2 and strings get quotes.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < backingList.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            JavaOnlyMap.appendJson(sb, backingList.get(i));
        }
        return sb.append(']').toString();
    }
}
