package com.motorola.atcmd.plugin;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates atcmd.db with the two tables that AtCmdSettingsProvider reads and writes. The column
 * names come from the provider's column interfaces so the two stay in step.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "ATCMD";

    protected static final String DATABASE_NAME = "atcmd.db";
    /**
     * onUpgrade does nothing, so raising this number leaves any existing tables and their data as
     * they are.
     */
    protected static final int DATABASE_VERSION = 1;

    protected Context mContext;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * Runs only when the database file is first created. Each _id is an INTEGER PRIMARY KEY, so it
     * is the row id that insert returns.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "CREATE TABLE %s (" +
            AtCmdSettingsProvider.SmsCsmpSettingsColumns._ID + " INTEGER PRIMARY KEY," +
            AtCmdSettingsProvider.SmsCsmpSettingsColumns.SMS_ID + " INTEGER," +
            AtCmdSettingsProvider.SmsCsmpSettingsColumns.CSMP_FO + " INTEGER DEFAULT 0," +
            AtCmdSettingsProvider.SmsCsmpSettingsColumns.CSMP_VP + " INTEGER DEFAULT 0," +
            AtCmdSettingsProvider.SmsCsmpSettingsColumns.CSMP_DCS + " INTEGER DEFAULT 0" +
            ");";

        // The %s placeholder receives the table name, so the same template style serves both
        // tables.
        db.execSQL(String.format(sql, AtCmdSettingsProvider.CSMP_DATABASE_TABLE));

        sql = "CREATE TABLE %s (" +
        AtCmdSettingsProvider.CsasCresSettingsColumns._ID + " INTEGER PRIMARY KEY," +
        AtCmdSettingsProvider.CsasCresSettingsColumns.PROFILE_ID + " INTEGER," +
        AtCmdSettingsProvider.CsasCresSettingsColumns.CSCA + " TEXT," +
        AtCmdSettingsProvider.CsasCresSettingsColumns.CSMP_FO + " INTEGER DEFAULT 0," +
        AtCmdSettingsProvider.CsasCresSettingsColumns.CSMP_VP + " INTEGER DEFAULT 0," +
        AtCmdSettingsProvider.CsasCresSettingsColumns.CSMP_PID + " INTEGER DEFAULT 0," +
        AtCmdSettingsProvider.CsasCresSettingsColumns.CSMP_DCS + " INTEGER DEFAULT 0," +
        AtCmdSettingsProvider.CsasCresSettingsColumns.CSCB_MODE + " INTEGER DEFAULT 0," +
        AtCmdSettingsProvider.CsasCresSettingsColumns.CSCB_MIDS + " TEXT," +
        AtCmdSettingsProvider.CsasCresSettingsColumns.CSCB_DCSS + " TEXT" +
        ");";

        db.execSQL(String.format(sql, AtCmdSettingsProvider.CSAS_CRES_DATABASE_TABLE));
    }

    /**
     * Intentionally empty: no schema change is applied on a version change.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
