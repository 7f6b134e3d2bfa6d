/* Part of the remote configuration stand-in (see RemoteConfigurationManager): the SQLite store. */
package com.amazonaws.mobileconnectors.remoteconfiguration.internal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class ConfigurationStore extends SQLiteOpenHelper {

    public ConfigurationStore(Context context) {
        super(context, "remote_configuration.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + b.TABLE + " (" + b.APP_ID + " TEXT PRIMARY KEY, "
                + b.CONFIGURATION + " TEXT NOT NULL, " + b.ATTRIBUTES + " TEXT NOT NULL, "
                + b.SYNCED_AT + " INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Opens the database. */
    public SQLiteDatabase b() {
        return getWritableDatabase();
    }

    /** The configuration at the cursor's row, read from the columns of b.e. */
    public c a(Cursor cursor) {
        return new c(cursor.getString(0));
    }

    /** Closes the database until the next b(). */
    public void a() {
        close();
    }
}
