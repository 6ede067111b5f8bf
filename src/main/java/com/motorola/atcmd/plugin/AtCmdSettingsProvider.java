package com.motorola.atcmd.plugin;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.motorola.atcmd.base.AtCommandLogUtil;

/**
 * Content provider over atcmd.db that exposes the CSMP value table and the CSAS/CRES profile
 * table. Each operation picks its table from the URI path, and unmatched URIs are rejected per
 * operation.
 */
public class AtCmdSettingsProvider extends ContentProvider {
    private static final String TAG = "ATCMD";

    public static final String PROVIDER_NAME = "com.motorola.atcmd.plugin.atcmdsettingsprovider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDER_NAME);

    public static final String CSMP_DATABASE_TABLE = "csmp_values";
    public static final String CSAS_CRES_DATABASE_TABLE = "csas_cres_profile";

    protected static final int SMS_CSMP_VALUES = 1;
    protected static final int CSAS_CRES_VALUES = 2;

    /**
     * The column order here matches the header row that printTable logs for the CSMP table.
     */
    private static final String[] sCsmpColumns =
            new String[] {
                SmsCsmpSettingsColumns._ID,
                SmsCsmpSettingsColumns.SMS_ID,
                SmsCsmpSettingsColumns.CSMP_FO,
                SmsCsmpSettingsColumns.CSMP_VP,
                SmsCsmpSettingsColumns.CSMP_DCS,
            };

    /**
     * Projection used only by printTable to dump every profile column to the log.
     */
    private static final String[] sCsasCresColumns =
            new String[] {
                CsasCresSettingsColumns._ID,
                CsasCresSettingsColumns.PROFILE_ID,
                CsasCresSettingsColumns.CSCA,
                CsasCresSettingsColumns.CSMP_FO,
                CsasCresSettingsColumns.CSMP_VP,
                CsasCresSettingsColumns.CSMP_PID,
                CsasCresSettingsColumns.CSMP_DCS,
                CsasCresSettingsColumns.CSCB_MODE,
                CsasCresSettingsColumns.CSCB_MIDS,
                CsasCresSettingsColumns.CSCB_DCSS,
            };

    /** Columns of the CSMP values table.  */
    public interface SmsCsmpSettingsColumns {
        public static final String _ID = "_id";
        public static final String SMS_ID = "sms_id";
        public static final String CSMP_FO = "csmp_fo";
        public static final String CSMP_VP = "csmp_vp";
        public static final String CSMP_DCS = "csmp_dcs";
    }

    /**
     * Several names here repeat the CSMP table's column names, so the two tables share those
     * column strings.
     */
    public interface CsasCresSettingsColumns {
        public static final String _ID = "_id";
        public static final String PROFILE_ID = "profile_id";
        public static final String CSCA = "csca";
        public static final String CSMP_FO = "csmp_fo";
        public static final String CSMP_VP = "csmp_vp";
        public static final String CSMP_PID = "csmp_pid";
        public static final String CSMP_DCS = "csmp_dcs";
        public static final String CSCB_MODE = "cscb_mode";
        public static final String CSCB_MIDS = "cscb_mids";
        public static final String CSCB_DCSS = "cscb_dcss";
    }

    /**
     * Only the exact paths "csmp_values" and "csas_cres_profile" match. A path with an appended
     * id, such as "csmp_values/5", gives NO_MATCH.
     */
    private static final UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(PROVIDER_NAME, CSMP_DATABASE_TABLE, SMS_CSMP_VALUES);
        uriMatcher.addURI(PROVIDER_NAME, CSAS_CRES_DATABASE_TABLE, CSAS_CRES_VALUES);
    }

    protected SQLiteOpenHelper mDatabaseHelper = null;

    @Override
    public boolean onCreate() {
        AtCommandLogUtil.logd(TAG, "AtCmdSettingsProvider: onCreate: begin");
        Context context = getContext();
        // The helper is created only if none was set, so a helper assigned beforehand is kept.
        if (null == mDatabaseHelper){
            mDatabaseHelper = new DatabaseHelper(context);
        }

        // The table dump runs on its own thread so that opening the database and logging every row
        // do not hold up onCreate.
        new Thread() {
            public void run() {
                printTable(SMS_CSMP_VALUES);
                printTable(CSAS_CRES_VALUES);
            }
        }.start();

        AtCommandLogUtil.logd(TAG, "AtCmdSettingsProvider: onCreate: end");
        return true;
    }

    /**
     * No MIME type is reported for either table.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Returns null for an unmatched URI, or when the builder throws IllegalArgumentException.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor rv = null;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        AtCommandLogUtil.logv(TAG, "AtCmdSettingsProvider: query: begin, uri='" + uri + "' where='" + selection + "'");
        switch(uriMatcher.match(uri)) {
            case SMS_CSMP_VALUES: {
                qb.setTables(CSMP_DATABASE_TABLE);
                break;
            }
            case CSAS_CRES_VALUES: {
                qb.setTables(CSAS_CRES_DATABASE_TABLE);
                break;
            }
           default: {
                return rv;
            }
        }
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        try {
            // The result is registered for change notifications on the same URI the caller used.
            rv = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            if (rv != null) {
                rv.setNotificationUri(getContext().getContentResolver(), uri);
            }
        } catch (IllegalArgumentException e) {
            AtCommandLogUtil.loge(TAG, "Unable to query " + e.getMessage());
        }
        // Dumps the whole matched table to the log after every query.
        printTable(uriMatcher.match(uri));
        AtCommandLogUtil.logv(TAG, "AtCmdSettingsProvider: query: end");
        return rv;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor_csmp = null;
        int deleted = 0;
        int table = uriMatcher.match(uri);
        try {
            AtCommandLogUtil.logv(TAG, "AtCmdSettingsProvider: delete: begin, uri='" + uri + "' where='" + selection + "'");
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            switch(table){
                case SMS_CSMP_VALUES: {
                    qb.setTables(CSMP_DATABASE_TABLE);
                    SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
                    String csmp_query = null;
                    String orderby_csmp = SmsCsmpSettingsColumns.SMS_ID + " ASC";
                    AtCommandLogUtil.logv(TAG, "AtCmdSettingsProvider: delete: trying to get sms_id values from CSMP table:");
                    // Both this list and the SMS list below are read in ascending order, which the
                    // early exit in the matching loop depends on.
                    cursor_csmp = qb.query(db, new String[] {SmsCsmpSettingsColumns.SMS_ID}, csmp_query, null, null, null, orderby_csmp);
                    if (cursor_csmp == null) {
                        AtCommandLogUtil.logv(TAG, "AtCmdSettingsProvider: delete: end: cursor is empty");
                        return 0;
                    }
                    if (cursor_csmp.getCount() == 0) {
                        AtCommandLogUtil.logv(TAG, "AtCmdSettingsProvider: delete: end: no stored csmp values");
                        return 0;
                    }
                    int csmp_size = cursor_csmp.getCount();
                    AtCommandLogUtil.logv(TAG, "AtCmdSettingsProvider: delete: there are "+csmp_size+" csmp records in the csmp table");
                    // The array is sized from getCount, so it holds exactly one slot per CSMP row.
                    int sms_ids_from_csmp_table[] = new int[csmp_size];
                    int csmpPos = 0;
                    try {
                        if(cursor_csmp.moveToFirst()){
                            sms_ids_from_csmp_table[csmpPos] =
                                            cursor_csmp.getInt(cursor_csmp.getColumnIndex(SmsCsmpSettingsColumns.SMS_ID));
                            csmpPos++;
                            while (cursor_csmp.moveToNext()) {
                                sms_ids_from_csmp_table[csmpPos] =
                                                cursor_csmp.getInt(cursor_csmp.getColumnIndex(SmsCsmpSettingsColumns.SMS_ID));
                                csmpPos++;
                            }
                         }
                    } catch (Exception e) {
                        AtCommandLogUtil.loge(TAG, "AtCmdSettingsProvider: delete: exception: " + e.getMessage());
                        return 0;
                    } finally {
                        if (cursor_csmp != null) {
                            cursor_csmp.close();
                        }
                    }

                    AtCommandLogUtil.logv(TAG, "AtCmdSettingsProvider: delete: printing sms_id values from csmp table:");
                    for(csmpPos = 0; csmpPos < csmp_size; csmpPos++) {
                        AtCommandLogUtil.logv(TAG, "AtCmdSettingsProvider: delete: "+sms_ids_from_csmp_table[csmpPos]);
                    }

                    // If this query throws or returns null, nothing is deleted.
                    AtCommandLogUtil.logv(TAG, "delete: trying to query all sms _id from sms ContentProvider:");
                    Cursor cursor_sms_all = null;
                    Uri smsQueryUri = Uri.parse("content://sms");
                    String orderby = "_id ASC";
                    ContentResolver mContentResolver = getContext().getContentResolver();
                    try {
                        cursor_sms_all = mContentResolver.query(smsQueryUri,
                                new String[] { "_id" }, null, null, orderby);
                    } catch (Exception e) {
                        AtCommandLogUtil.loge(TAG, "delete: exception: " + e.getMessage());
                        return 0;
                    }
                    if (cursor_sms_all == null) {
                        AtCommandLogUtil.loge(TAG, "delete: end: the sms list is not available");
                        return 0;
                    }

                    int sms_size = 0;
                    if(cursor_sms_all != null) {
                        sms_size = cursor_sms_all.getCount();
                    }
                    int sms_ids_from_sms_table[] = new int[sms_size];
                    int smsPos = 0;
                    try {
                        if(cursor_sms_all != null && cursor_sms_all.moveToFirst()){
                            sms_ids_from_sms_table[smsPos] =
                                            cursor_sms_all.getInt(cursor_sms_all.getColumnIndex("_id"));
                                smsPos++;
                            while (cursor_sms_all.moveToNext()) {
                                sms_ids_from_sms_table[smsPos] =
                                             cursor_sms_all.getInt(cursor_sms_all.getColumnIndex("_id"));
                                    smsPos++;
                            }
                         }
                    } catch (Exception e) {
                        AtCommandLogUtil.loge(TAG, "AtCmdSettingsProvider: delete: exception: " + e.getMessage());
                        return 0;
                    } finally {
                        if (cursor_sms_all != null) {
                            cursor_sms_all.close();
                        }
                    }
                    AtCommandLogUtil.logv(TAG, "AtCmdSettingsProvider: delete: printing _id values from sms table:");

                    for(smsPos = 0; smsPos < sms_size; smsPos++) {
                        AtCommandLogUtil.logv(TAG, "AtCmdSettingsProvider: delete: "+sms_ids_from_sms_table[smsPos]);
                    }

                    // Each CSMP sms_id is searched for in the ascending SMS id list. A match is
                    // overwritten with 0 to mean "keep". For example, with CSMP ids [3,5,9] and
                    // SMS ids [2,3,8], 3 is kept, 5 stops at 8, and 9 runs off the end, so 5 and 9
                    // are deleted.
                    AtCommandLogUtil.logv(TAG, "AtCmdSettingsProvider: delete: now searching for deleted sms.");
                    for(csmpPos = 0; csmpPos < csmp_size; csmpPos++) {
                        AtCommandLogUtil.logv(TAG, "AtCmdSettingsProvider: delete: searching for sms_id="+sms_ids_from_csmp_table[csmpPos]);
                        for(smsPos = 0; smsPos < sms_size; smsPos++) {
                            AtCommandLogUtil.logv(TAG, "AtCmdSettingsProvider: delete: i=" + csmpPos + ", k=" + smsPos);
                            if(sms_ids_from_sms_table[smsPos] == sms_ids_from_csmp_table[csmpPos]) {
                                AtCommandLogUtil.logv(TAG, "AtCmdSettingsProvider: delete: sms_id="+sms_ids_from_csmp_table[csmpPos]+" was founded in sms table, do not delete it! Setting to zero");
                                sms_ids_from_csmp_table[csmpPos] = 0;
                                break;
                            }
                            else {
                                // The ids are sorted, so once an SMS id passes the one being
                                // searched for, no later entry can match and the search stops.
                                if(sms_ids_from_sms_table[smsPos] > sms_ids_from_csmp_table[csmpPos]) {
                                    AtCommandLogUtil.logv(TAG, "AtCmdSettingsProvider: delete: sms_id="+sms_ids_from_csmp_table[csmpPos]+" was NOT founded in sms table, we will delete it!");
                                    break;
                                }
                            }

                            // This check only logs; reaching the end without a match leaves the
                            // value non-zero so it is deleted.
                            if(smsPos == sms_size - 1) {
                                AtCommandLogUtil.logv(TAG, "AtCmdSettingsProvider: delete: finished searching in the sms table");
                                AtCommandLogUtil.logv(TAG, "AtCmdSettingsProvider: delete: sms_id="+sms_ids_from_csmp_table[csmpPos]+" was NOT founded in sms table, we will delete it!");
                            }
                        }
                    }

                    AtCommandLogUtil.logv(TAG, "AtCmdSettingsProvider: delete: CSMP table before deletion:");
                    printTable(table);
                    AtCommandLogUtil.logv(TAG, "AtCmdSettingsProvider: delete: now deleting sms_id values that was not found in sms table.");
                    SQLiteDatabase sdb = mDatabaseHelper.getWritableDatabase();
                    for(csmpPos = 0; csmpPos < csmp_size; csmpPos++) {
                        // Zero means the sms_id was found. For the same reason, a CSMP row whose
                        // stored sms_id is 0 is never deleted.
                        if(sms_ids_from_csmp_table[csmpPos] != 0) {
                            try {
                                AtCommandLogUtil.logv(TAG, "AtCmdSettingsProvider: delete: deletind csmp table row with sms_id="+sms_ids_from_csmp_table[csmpPos]);
                                // The id is an int, so it can be concatenated into the where
                                // clause without quoting. All rows sharing that sms_id are removed
                                // together.
                                deleted += sdb.delete(CSMP_DATABASE_TABLE, SmsCsmpSettingsColumns.SMS_ID + "=" + sms_ids_from_csmp_table[csmpPos], null);
                            } catch (Exception e) {
                                // A failed delete is logged and the loop goes on with the
                                // remaining ids.
                                AtCommandLogUtil.loge(TAG, "Unable to delete " + e.getMessage());
                            }
                        }
                    }
                    AtCommandLogUtil.logv(TAG, "AtCmdSettingsProvider: delete: CSMP table after deletion:");
                    printTable(table);
                    AtCommandLogUtil.logv(TAG, "AtCmdSettingsProvider: delete: end");
                    break;
                }
                default: {
                    AtCommandLogUtil.logv(TAG, "AtCmdSettingsProvider: delete: is not supported, uri='" + uri + "' where='" + selection + "'");
                    break;
                }
            }
        }
        catch (Exception e) {
            AtCommandLogUtil.loge(TAG, "AtCmdSettingsProvider: delete: exception: " + e.getMessage());
        }
        finally {
            if (cursor_csmp != null) {
                cursor_csmp.close();
            }
        }

        return deleted;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result = null;
        Uri rv = null;
        long id = -1;
        AtCommandLogUtil.logv(TAG, "AtCmdSettingsProvider: insert: begin, uri='" + uri);
        AtCommandLogUtil.logv(TAG, "AtCmdSettingsProvider: insert: before insertion:");
        printTable(uriMatcher.match(uri));
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
            case SMS_CSMP_VALUES: {
                id = db.insert(CSMP_DATABASE_TABLE, null, values);
                break;
            }
            case CSAS_CRES_VALUES: {
                id = db.insert(CSAS_CRES_DATABASE_TABLE, null, values);
                break;
            }
            default: {
                AtCommandLogUtil.logv(TAG, "AtCmdSettingsProvider: insert: is not supported, uri='" + uri);
                return result;
            }
        }
        // SQLiteDatabase.insert returns -1 on failure, so no URI is returned and no change is
        // notified in that case.
        if (id > 0) {
            rv = ContentUris.withAppendedId(CONTENT_URI, id);
            getContext().getContentResolver().notifyChange(rv, null);
        }
        AtCommandLogUtil.logv(TAG, "AtCmdSettingsProvider: insert: after insertion:");
        printTable(uriMatcher.match(uri));
        AtCommandLogUtil.logv(TAG, "AtCmdSettingsProvider: insert: end");
        return rv;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rv = 0;
        // Only the CSMP URI is accepted; any other URI changes nothing and returns 0.
        switch(uriMatcher.match(uri)){
            case SMS_CSMP_VALUES: {
                SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
                try {
                    rv = db.update(CSMP_DATABASE_TABLE, values, selection, selectionArgs);
                } catch (IllegalArgumentException e) {
                    AtCommandLogUtil.logv(TAG, "AtCmdSettingsProvider: Unable to update " + e.getMessage());
                }
                break;
            }
            default: {
                AtCommandLogUtil.logv(TAG, "AtCmdSettingsProvider: update: is not supported, uri='" + uri);
            }
        }
        return rv;
    }

    /**
     * Logs every row of the given table; an unknown table number only logs that it is unsupported.
     * A query that throws IllegalArgumentException leaves the cursor null and prints no rows.
     */
    private void printTable(int table){
        AtCommandLogUtil.logv(TAG, "AtCmdSettingsProvider: printTable (" + table + ")");
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Cursor cursor = null;
        AtCommandLogUtil.logv(TAG, "----------------------------------------------");
        switch(table) {
            case SMS_CSMP_VALUES: {
                AtCommandLogUtil.logv(TAG, "|   _id  | sms_id |   fo   |   vp   |   dcs  |");
                qb.setTables(CSMP_DATABASE_TABLE);
                try {
                    cursor = qb.query(db, sCsmpColumns, null /* selection*/, null /* selectionArgs */, null, null, null);
                } catch (IllegalArgumentException e) {
                    AtCommandLogUtil.loge(TAG, "AtCmdSettingsProvider: Unable to query " + e.getMessage());
                }
                if (cursor != null) {
                    try {
                        int row_count = cursor.getCount();
                        if(row_count != 0){
                            if(cursor.moveToFirst()) {
                                // The loop is bounded by the row count taken up front, not by the
                                // result of moveToNext.
                                for (int i = 0; i < row_count; i++) {
                                    int _id = cursor.getInt(cursor.getColumnIndex(SmsCsmpSettingsColumns._ID));
                                    int sms_id = cursor.getInt(cursor.getColumnIndex(SmsCsmpSettingsColumns.SMS_ID));
                                    int fo = cursor.getInt(cursor.getColumnIndex(SmsCsmpSettingsColumns.CSMP_FO));
                                    int vp = cursor.getInt(cursor.getColumnIndex(SmsCsmpSettingsColumns.CSMP_VP));
                                    int dcs = cursor.getInt(cursor.getColumnIndex(SmsCsmpSettingsColumns.CSMP_DCS));
                                    AtCommandLogUtil.logv(TAG, "|" + padNumber(_id) + "|" + padNumber(sms_id) + "|" + padNumber(fo) + "|" + padNumber(vp) + "|" + padNumber(dcs) + "|");
                                    cursor.moveToNext();
                                }
                            AtCommandLogUtil.logv(TAG, "--------------------------------------");
                            }
                        }
                    } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                 if (cursor != null) {
                     cursor.close();
                     }
                 break;
            }
            case CSAS_CRES_VALUES: {
                qb.setTables(CSAS_CRES_DATABASE_TABLE);
                try {
                    cursor = qb.query(db, sCsasCresColumns, null /* selection*/, null /* selectionArgs */, null, null, null);
                } catch (IllegalArgumentException e) {
                    AtCommandLogUtil.loge(TAG, "AtCmdSettingsProvider: Unable to query " + e.getMessage());
                }
                if (cursor != null) {
                    try {
                        int row_count = cursor.getCount();
                        if(row_count != 0){
                            if(cursor.moveToFirst()) {
                                for (int i = 0; i < row_count; i++) {
                                    int _id        = cursor.getInt(cursor.getColumnIndex(CsasCresSettingsColumns._ID));
                                    int profile_id = cursor.getInt(cursor.getColumnIndex(CsasCresSettingsColumns.PROFILE_ID));
                                    String csca    = cursor.getString(cursor.getColumnIndex(CsasCresSettingsColumns.CSCA));
                                    int fo         = cursor.getInt(cursor.getColumnIndex(CsasCresSettingsColumns.CSMP_FO));
                                    int vp         = cursor.getInt(cursor.getColumnIndex(CsasCresSettingsColumns.CSMP_VP));
                                    int pid        = cursor.getInt(cursor.getColumnIndex(CsasCresSettingsColumns.CSMP_PID));
                                    int dcs        = cursor.getInt(cursor.getColumnIndex(CsasCresSettingsColumns.CSMP_DCS));
                                    int mode       = cursor.getInt(cursor.getColumnIndex(CsasCresSettingsColumns.CSCB_MODE));
                                    String mids    = cursor.getString(cursor.getColumnIndex(CsasCresSettingsColumns.CSCB_MIDS));
                                    String dcss    = cursor.getString(cursor.getColumnIndex(CsasCresSettingsColumns.CSCB_DCSS));
                                    AtCommandLogUtil.logv(TAG, "| " + _id + " | " + profile_id + " | '" + csca + "' | " + fo + " | " + vp + " | " + pid + " | " + dcs + " | "  + " | " + mode + " | " + mids + " | " + dcss + " | ");
                                    cursor.moveToNext();
                                }
                                AtCommandLogUtil.logv(TAG, "--------------------------------------");
                            }
                        }
                    } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                    }
                 }
                 if (cursor != null) {
                     cursor.close();
                 }
                 break;
            }
            default: {
                AtCommandLogUtil.logv(TAG, "AtCmdSettingsProvider: print table : is not supported");
                break;
            }
        }
    }

    /**
     * Pads a number for the CSMP log columns: seven spaces, plus one more when the value has a
     * single digit. For example, 5 becomes eight spaces and "5", and 42 becomes seven spaces and
     * "42", both nine characters wide. Values of three or more digits make the column wider.
     */
    private String padNumber(int digit) {
        String output = "       ";
        if(digit/10 == 0) {
            output += " ";
        }
        output += digit;
        return output;
    }
}
