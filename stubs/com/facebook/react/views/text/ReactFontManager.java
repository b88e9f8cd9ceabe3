// Stand-in for React Native: the typefaces RN text uses, by font family and style.
package com.facebook.react.views.text;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class ReactFontManager {
    private static ReactFontManager instance;

    private final Map<String, Typeface> typefaces = new HashMap<>();

    private ReactFontManager() {
    }

    public static synchronized ReactFontManager getInstance() {
        if (instance == null) {
            instance = new ReactFontManager();
        }
        return instance;
    }

    /** The typeface set for that family and style, else the system's for the family. */
    public synchronized Typeface getTypeface(String fontFamilyName, int style, AssetManager assetManager) {
        Typeface typeface = typefaces.get(fontFamilyName + "/" + style);
        return typeface != null ? typeface : Typeface.create(fontFamilyName, style);
    }

    public synchronized void setTypeface(String fontFamilyName, int style, Typeface typeface) {
        if (typeface == null) {
            typefaces.remove(fontFamilyName + "/" + style);
        } else {
            typefaces.put(fontFamilyName + "/" + style, typeface);
        }
    }
}
