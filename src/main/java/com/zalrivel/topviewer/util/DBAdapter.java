/*
 * Keeps a local SQLite store of search keywords, alert banner indexes, and the last episode read
 * per comic and user. A nested SQLiteOpenHelper creates the three tables and rebuilds them on a
 * version change. Callers construct the adapter, call open() to load the writable database into
 * the shared db field, use the insert, clear, delete and query methods, then call close(). Query
 * methods return raw Cursors that the caller must close, or null when the query throws.
 */
package com.zalrivel.topviewer.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBAdapter {

    public static final String KEY_ID = "_id";

    private static final String TAG = "DBAdapter";

    private static final String DATABASE_NAME = "TopToonDB.db";

    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade, which drops every table with its
     * rows and rebuilds the schema.
     */
    public static final int DATABASE_VERSION = 3;

    // search table
    public static final String KEY_SEARCH_KEYWORD = "_keyword";
    public static final String DATABASE_TABLE_NAME_SEARCH = "T_SearchList";
    /**
     * UNIQUE on the keyword makes a second insert of the same text fail, so each keyword is stored
     * at most once.
     */
    public static final String DATABASE_TABLE_CREATE_SEARCH = "CREATE TABLE "+DATABASE_TABLE_NAME_SEARCH+" ( "+
                KEY_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
                KEY_SEARCH_KEYWORD+" TEXT UNIQUE);";

     // alert table
    public static final String KEY_BANNER_IDX = "_bannerIdx";
    public static final String DATABASE_TABLE_NAME_ALERT_BANNER = "T_Banner_AlertList";
    /**
     * Banner indexes have no unique constraint, so the same index can be stored more than once;
     * lookups only test whether any row matches.
     */
    public static final String DATABASE_TABLE_CREATE_ALERT_BANNER = "CREATE TABLE "+DATABASE_TABLE_NAME_ALERT_BANNER+" ( "+
                KEY_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
                KEY_BANNER_IDX+" INTEGER);";
    
    // last episode table (최근 회차 내역 로컬저장)
    public static final String KEY_USER_IDX = "_user_idx";
    public static final String KEY_EPISODE_COMIC_IDX = "_comic_idx";
    public static final String KEY_EPISODE_IDX = "_episode_id";
    public static final String DATABASE_TABLE_NAME_LAST_EPISODE_INFO = "T_LASTER_EPISODE_INFO";
    /**
     * No constraint ties comic and user together; keeping one row per pair is left to
     * insertDataTypeLastEpisodeList, which updates an existing row instead of inserting.
     */
    public static final String DATABASE_TABLE_CREATE_LAST_EPISODE_INFO = "CREATE TABLE "+DATABASE_TABLE_NAME_LAST_EPISODE_INFO+" ("+
                KEY_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
                KEY_USER_IDX+" INTEGER, "+
                KEY_EPISODE_COMIC_IDX+" INTEGER, "+
                KEY_EPISODE_IDX+" TEXT);";

    private DatabaseHelper DBHelper;
    /**
     * Assigned only by open(); every data method uses it, so open() must run first.
     */
    private SQLiteDatabase db;

    private Context context;

    public DBAdapter(Context ctx)
    {
        context = ctx;
        DBHelper = new DatabaseHelper(context);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null,DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // CreateTable swallows SQL errors, so a failure on one table still lets the later ones
            // be created.
            CreateTable(db, DATABASE_TABLE_CREATE_SEARCH);
            CreateTable(db, DATABASE_TABLE_CREATE_ALERT_BANNER);
            CreateTable(db, DATABASE_TABLE_CREATE_LAST_EPISODE_INFO);
        }


        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data" );
            // The versions are not compared; every upgrade ends in a full drop and recreate.
            DropTable(db);

        }

        private void CreateTable(SQLiteDatabase db, String query){
            try {
                db.execSQL(query);
            } catch (SQLException e){
                e.printStackTrace();
            }
        }

        private void DropTable(SQLiteDatabase db){
            db.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE_NAME_SEARCH);
            db.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE_NAME_ALERT_BANNER);
            db.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE_NAME_LAST_EPISODE_INFO);
            onCreate(db);
        }
    }

//---opens the database---
    public DBAdapter open() throws SQLException
    {
        // getWritableDatabase creates or upgrades the file on first use, so onCreate or onUpgrade
        // run here, not in the constructor.
        db = DBHelper.getWritableDatabase();
        return this;
    }

//---closes the database---
    public void close()
    {
        // Closing the helper closes the database held in db; open() must be called again before
        // further use.
        DBHelper.close();
    }

    /**
     * Returns 0 without touching the database for null or empty text; otherwise the new row ID, or
     * -1 when insert fails, for example on a keyword already stored.
     */
    public long insertDataTypeSearchList(String data)
    {
        long returnCode = 0;
        if(data == null || data.isEmpty()) return returnCode;

        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_SEARCH_KEYWORD, data);
        try {
            returnCode = db.insert(DATABASE_TABLE_NAME_SEARCH, null, initialValues);
        }
        catch (SQLException e){
            e.printStackTrace();
        }
        return returnCode;
    }
    
    /**
     * Indexes of zero or below are ignored and give 0; a positive index is inserted even if
     * already present, and the row ID is returned.
     */
    public long insertDataTypeAlertBannerListIdx(int bannerIdx)
    {
        long returnCode = 0;
        if(bannerIdx <= 0) return returnCode;

        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_BANNER_IDX, bannerIdx);
        try {
            returnCode = db.insert(DATABASE_TABLE_NAME_ALERT_BANNER, null, initialValues);
        }
        catch (SQLException e){
            e.printStackTrace();
        }
        return returnCode;
    }
    // 최근회차 내역 저장
    public long insertDataTypeLastEpisodeList(int comicIdx, String episodeIdx, int userIdx) {
        // Acts as an upsert keyed on comic and user: a new pair is inserted and its row ID
        // returned, an existing pair has its episode text replaced and the count of updated rows
        // returned. For example comicIdx 5 with userIdx 7 already stored takes the update branch
        // and normally returns 1. userIdx is not checked, so 0 is stored like any other value.
        long returnCode = 0;
        if(comicIdx <= 0 ||
           episodeIdx == null || episodeIdx.length() == 0){
            return returnCode;
        }

        // 중복 데이터는 저장할 수 없다
        Cursor cursor = getLastEpisodeIdx(comicIdx, userIdx);
        // A null cursor means the lookup threw; then nothing is written and 0 is returned.
        if(cursor != null) {
            // insert
            if(cursor.getCount() == 0) {
                ContentValues initialValues = new ContentValues();
                initialValues.put(KEY_USER_IDX, userIdx);
                initialValues.put(KEY_EPISODE_COMIC_IDX, comicIdx);
                initialValues.put(KEY_EPISODE_IDX, episodeIdx);
                try {
                    returnCode = db.insert(DATABASE_TABLE_NAME_LAST_EPISODE_INFO, null, initialValues);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            //update
            else {
                ContentValues initialValue = new ContentValues();
                initialValue.put(KEY_EPISODE_IDX, episodeIdx);
                // Matches the same comic and user pair the lookup used, so only that pair's rows
                // change.
                String where = KEY_EPISODE_COMIC_IDX + " = " + comicIdx + " and " + KEY_USER_IDX + " = " + userIdx;
                try {
                    returnCode = db.update(DATABASE_TABLE_NAME_LAST_EPISODE_INFO, initialValue, where, null);
                }catch(SQLException e) {
                    e.printStackTrace();
                }
            }
            cursor.close();
        }
        return returnCode;
    }

    /**
     * DELETE without WHERE empties the table; AUTOINCREMENT keeps counting IDs from where it left
     * off.
     */
    public void clearDataTypeSearchList()
    {
        String query = "DELETE FROM "+DATABASE_TABLE_NAME_SEARCH;
        db.execSQL(query);
    }

    public void clearDataTypeAlertBannerList()
    {
        String query = "DELETE FROM "+DATABASE_TABLE_NAME_ALERT_BANNER;
        db.execSQL(query);
    }
    // 최근회차 내역 전체 삭제
    public void clearDataTypeLastEpisodeList()
    {
        String query = "DELETE FROM "+DATABASE_TABLE_NAME_LAST_EPISODE_INFO;
        db.execSQL(query);
    }


    public void deleteDataTypeSearchList(String data)
    {
        // keyword is bound as an argument so quotes in it cannot break the statement
        String query = "DELETE FROM "+DATABASE_TABLE_NAME_SEARCH+ " where " + KEY_SEARCH_KEYWORD + " = ?" + ";";
        // String.valueOf turns a null argument into the text "null", so null deletes a keyword
        // with that text rather than failing.
        db.execSQL(query, new Object[]{ String.valueOf(data) });
    }

    public void deleteDataTypeAlertBannerList(int idx)
    {
        String query = "DELETE FROM "+DATABASE_TABLE_NAME_ALERT_BANNER + " where " + KEY_BANNER_IDX + "=" +idx;
        db.execSQL(query);
    }


    /**
     * The caller owns the returned cursor and must close it, and must handle null.
     */
    public Cursor getSearchList()
    {
        String query = "select * from "+DATABASE_TABLE_NAME_SEARCH;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        
        return cursor;
    }

    public Cursor getAlertBannerList(int idx)
    {
        // An empty cursor, not null, means the index is absent; null only follows an exception.
        String query = "select * from "+DATABASE_TABLE_NAME_ALERT_BANNER + " where " + KEY_BANNER_IDX + " = "+idx;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return cursor;
    }


    // 해당 코믹idx/유저idx와 일치하는 최근 회차 정보 조회
    public Cursor getLastEpisodeIdx(int comicIdx, int userIdx)
    {
        String query = "select * from "+DATABASE_TABLE_NAME_LAST_EPISODE_INFO + " where " + KEY_EPISODE_COMIC_IDX + " = " + comicIdx + " and " + KEY_USER_IDX + " = " + userIdx;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return cursor;
    }


    // 현재 배너(알림) 이 DB에 저장되어 있는지 여부
    public boolean isExistAlertBannerIdx(Integer idx)
    {
        // The cursor is closed on both outcomes, so callers get only the yes or no answer; a null
        // cursor counts as not found.
        Cursor cursor = getAlertBannerList(idx);
        if(cursor != null && cursor.getCount() > 0)
        {
            cursor.close();
            return true;
        }
        if(cursor != null) cursor.close();
        return false;
    }

}
