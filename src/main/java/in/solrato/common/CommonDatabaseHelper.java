/*
 * SQLiteOpenHelper for the cache file. onCreate makes all three tables in a new database, while
 * onUpgrade adds only the tables later versions brought.
 */
package in.solrato.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Cache database opened by name and version. It builds and upgrades the same tables as the app's
 * own helper, so whichever of the two opens the file first leaves it the same.
 */
public class CommonDatabaseHelper extends SQLiteOpenHelper {

    public CommonDatabaseHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table keyword_cache (keyword text primary key,crtdate date not null);");
        db.execSQL("create table image_cache (image_url text, bitmap blob);");
        db.execSQL("create table thumbnail_cache (image_url text, bitmap blob);");
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only thumbnail_cache came with version 2, so a file at version 1 gains that table and
        // keeps its cached keywords and images.
        if (oldVersion < 2) {
            db.execSQL("create table thumbnail_cache (image_url text, bitmap blob);");
        }
    }

}
