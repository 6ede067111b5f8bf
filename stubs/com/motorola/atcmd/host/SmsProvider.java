// Stand-in for the phone's SMS provider (content://sms): one SQLite table of messages with the
// platform's column names. content://sms/<id> is one message, of type vnd.android.cursor.item/sms.
package com.motorola.atcmd.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class SmsProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        // Kept in memory only, unlike the phone's stored messages.
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, date INTEGER, "
                + "read INTEGER DEFAULT 0, type INTEGER, body TEXT)");
        return true;
    }

    /** The selection, narrowed to the one message when the URI names it. */
    private static String where(Uri uri, String selection) {
        return uri.getPathSegments().isEmpty() ? selection : DatabaseUtils.concatenateWhere(
                selection, "_id = " + ContentUris.parseId(uri));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDb.query("sms", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mDb.insert("sms", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update("sms", values, where(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete("sms", where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return uri.getPathSegments().isEmpty() ? "vnd.android.cursor.dir/sms" : "vnd.android.cursor.item/sms";
    }
}
