/*
 * Owns the SQLite file that holds the keyword, image and thumbnail caches at schema version 2. A
 * fresh install creates all three tables in onCreate, while a database still at version 1 only
 * gains thumbnail_cache in onUpgrade.
 */
package in.solrato.ImageSearch;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.Serializable;

/**
 * Cache
 */
public class DatabaseHelper extends SQLiteOpenHelper implements Serializable {

    private static final String LOG_TAG = "DatabaseHelper";

    private static final String TABLE_FILE_NAME = "in.solrato.ImageSearch";

    public DatabaseHelper(Context context) {
        // Version 2 here is what makes SQLiteOpenHelper call onUpgrade for databases created at
        // version 1.
        super(context, TABLE_FILE_NAME, null, 2);
    }

    public void onCreate(SQLiteDatabase db) {
        Log.d(LOG_TAG, "onCreate");
        db.execSQL("create table keyword_cache (keyword text primary key,crtdate date not null);");
        db.execSQL("create table image_cache (image_url text, bitmap blob);");
        db.execSQL("create table thumbnail_cache (image_url text, bitmap blob);");
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(LOG_TAG, "onUpgrade" + String.valueOf(oldVersion) + "→" + String.valueOf(newVersion));
        if (oldVersion < newVersion) {
            // Keyed on oldVersion so a version-1 database gets just the missing table, since the
            // other two already exist.
            if (oldVersion < 2) {
                Log.d(LOG_TAG, "thumbnail_cache " + String.valueOf(oldVersion) + "→" + String.valueOf(newVersion));
                db.execSQL("create table thumbnail_cache (image_url text, bitmap blob);");
            }
        }
    }

}
