// Stand-in for React Native: the SQLite database of RN's AsyncStorage (database RKStorage, table catalystLocalStorage).
package com.facebook.react.modules.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ReactDatabaseSupplier extends SQLiteOpenHelper {
    private static ReactDatabaseSupplier instance;

    private final Context context;

    private ReactDatabaseSupplier(Context context) {
        super(context, "RKStorage", null, 1);
        this.context = context;
    }

    /** One supplier per application context (a new application, as in each Robolectric test, gets a new one). */
    public static synchronized ReactDatabaseSupplier getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (instance == null || instance.context != applicationContext) {
            instance = new ReactDatabaseSupplier(applicationContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE catalystLocalStorage (key TEXT PRIMARY KEY, value TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized SQLiteDatabase get() {
        return getWritableDatabase();
    }
}
