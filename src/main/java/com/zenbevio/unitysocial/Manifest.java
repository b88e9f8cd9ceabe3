/*
 * Holds one permission name string in a nested class that mirrors the layout of Android's
 * Manifest.permission.
 */
package com.zenbevio.unitysocial;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.example.app.gcm.permission.C2D_MESSAGE";
    }
}
