package com.zenbevio.unitysocial.data;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A thread-safe set of strings.
 */
public class SyncStringSet {
    private final Set<String> values = new LinkedHashSet<>();

    public synchronized void addAll(String[] strings) {
        values.addAll(Arrays.asList(strings));
    }

    public synchronized void removeAll(String[] strings) {
        values.removeAll(Arrays.asList(strings));
    }

    /**
     * Returns a copy of the current values.
     */
    public synchronized Set<String> getValues() {
        return new LinkedHashSet<>(values);
    }
}
