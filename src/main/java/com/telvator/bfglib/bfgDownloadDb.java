/*
 * Keeps one row per download in a SQLite table keyed by the full download URL. Each row holds the
 * target file path, a component tag, a status code, the bytes downloaded so far and a stop-request
 * flag. The download service inserts the row, then updates size and status as it transfers and
 * polls the stop flag after each buffer. bfgDownload reads filename, status and size, and sets the
 * stop flag. An instance must be opened before use; if opening failed, every read returns its
 * default and every write does nothing. Lookups match the exact URL string, so every caller must
 * build it the same way.
 */
package com.telvator.bfglib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

//============================================================================
      
public class bfgDownloadDb
{
    //****************************************************************************
         
    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        /**
         * Names the database file "downloads_db" at schema version 1; the file is only opened or
         * created when a database is first requested.
         */
        DatabaseHelper(Context context)
        {
            super(context, "downloads_db", null, 1);
        }

        /**
         * Runs when getWritableDatabase finds no database file. The url column is the primary key,
         * so each URL has at most one row and every lookup by URL returns zero or one row.
         */
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // A failure creating the table is logged and not rethrown, so the open itself still
            // returns.
            try
            {
                db.execSQL("create table downloads ("
                               + "url text not null primary key, "
                               + "filename text not null, "
                               + "component text not null, "
                               + "status integer, "
                               + "downloaded_size integer, "
                               + "stop_request integer)"
                               );
                Log.v("bfgDownloadDb", "table created");
            }
            catch (Exception e)
            {
                Log.v("bfgDownloadDb", "exception creating database: " + e.toString());
            }
        }

        /**
         * Called only when a higher version than the stored one is passed to the helper; at
         * version 1 it is not reached.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // empty for now...
        }
    }

    //****************************************************************************

    private Context         m_context = null;               // reference to the activity context
    /**
     * Created in the constructor; close() releases the connection it holds.
     */
    private DatabaseHelper  m_dbHelper = null;              // reference to db helper instance
    /**
     * Null until open() succeeds, and stays null if opening failed; every read and write below
     * checks it first.
     */
    private SQLiteDatabase  m_db = null;                    // reference to db instance

    //----------------------------------------------------------------------------
         
    protected bfgDownloadDb(Context context)
    {
        // set up the database access parameters
        m_context = context;
        // No database is opened here. open() must run before any other call, or the methods return
        // their defaults and writes do nothing.
        m_dbHelper = new DatabaseHelper(m_context);
    }
          
    //----------------------------------------------------------------------------

    protected void open()
    {
        try
        {
            // On first use this creates the file and the table through onCreate.
            m_db = m_dbHelper.getWritableDatabase();
        }
        catch (Exception e)
        {
            // The failure is swallowed: callers are not told, and the instance afterwards answers
            // with defaults.
            m_db = null;
        }
    }
         
    //----------------------------------------------------------------------------

    protected void close()
    {
        // Releases the connection that open() obtained through the helper.
        m_dbHelper.close();
    }
         
    //----------------------------------------------------------------------------

    protected void insertDownload(String sUrl, String sFilename, String sComponent)
    {
        // A new row starts with status 0 (in progress), downloaded size 0 and no stop request.
        ContentValues initialValues = new ContentValues();
        
        initialValues.put("url", sUrl);
        initialValues.put("filename", sFilename);
        initialValues.put("component", sComponent);
        // Numbers are stored as strings; the integer column affinity makes SQLite keep them as
        // integers, which getInt reads back.
        initialValues.put("status", "0");
        initialValues.put("downloaded_size", "0");
        initialValues.put("stop_request", "0");
                
        // SQLiteDatabase.insert returns -1 rather than throwing when the URL already has a row.
        // Requesting the same URL again therefore keeps the old row, including its filename,
        // component, size and stop flag.
        if (m_db != null) m_db.insert("downloads", null, initialValues);
    }

    //----------------------------------------------------------------------------

    protected void removeDownload(String sUrl)
    {
        // Deletes the row for this exact URL; an unknown URL deletes nothing.
        if (m_db != null) m_db.delete("downloads", "url=?", new String[] { sUrl });
    }

    //----------------------------------------------------------------------------

    protected ArrayList<String> getDownloads()
    {
        // Stays empty when the database is not open or the query throws.
        ArrayList<String> asUrls = new ArrayList<String>();
        
        if (m_db != null)
        {
            Cursor mCursor = null;
            try
            {
                // fetch all urls
                mCursor = m_db.rawQuery("select url from downloads", null);
            }
            catch (Exception e)
            {
                Log.v("bfgDownloadDb", "exception polling database: " + e.toString());
            }
    
            if (mCursor != null)
            {
                // moveToFirst returns false on an empty table, so the loop never runs and the list
                // stays empty. The query has no ORDER BY, so the order of the URLs is whatever
                // SQLite's scan gives.
                boolean bHasNext = mCursor.moveToFirst();
                while (bHasNext)
                {
                    String sUrl = mCursor.getString(0);
                    asUrls.add(sUrl);
                    bHasNext = mCursor.moveToNext();
                }
                
                // The cursor holds database resources until it is closed.
                mCursor.close();
            }
        }
        
        return asUrls;
    }

    //----------------------------------------------------------------------------

    protected String getDownloadComponent(String sUrl)
    {
        // An empty string, not null, is returned for a missing row, a closed database or a failed
        // query; callers cannot tell these apart.
        String sComponent = "";
         
        if (m_db != null)
        {
            Cursor mCursor = null;
            try
            {
                // fetch component from download entry
                mCursor = m_db.query(true, "downloads", new String[] { "component" }, "url=?", new String[] { sUrl }, null, null, null, null);
            }
            catch (Exception e)
            {
                Log.v("bfgDownloadDb", "exception polling database: " + e.toString());
            }
                     
            if (mCursor != null)
            {
                // With url as the primary key the query yields at most one row, so only the first
                // row is read.
                if (mCursor.moveToFirst())
                {
                    sComponent = mCursor.getString(0);
                }
                
                mCursor.close();
            }
        }
                 
        return sComponent;
    }
         
    //----------------------------------------------------------------------------

    protected String getDownloadFilename(String sUrl)
    {
        // Uses the same lookup pattern as the component query. An empty string means no row, and
        // bfgDownload.getDownloadFilename passes it on unchanged.
        String sFilename = "";
         
        if (m_db != null)
        {
            Cursor mCursor = null;
            try
            {
                // fetch filename from download entry
                mCursor = m_db.query(true, "downloads", new String[] { "filename" }, "url=?", new String[] { sUrl }, null, null, null, null);
            }
            catch (Exception e)
            {
                Log.v("bfgDownloadDb", "exception polling database: " + e.toString());
            }
                     
            if (mCursor != null)
            {
                if (mCursor.moveToFirst())
                {
                    sFilename = mCursor.getString(0);
                }
                
                mCursor.close();
            }
        }
                 
        return sFilename;
    }
         
    //----------------------------------------------------------------------------

    protected int getDownloadStatus(String sUrl)
    {
        // "No row" reaches callers as unlisted.
        int nStatus = bfgDownload.DOWNLOAD_STATUS_UNLISTED;
         
        if (m_db != null)
        {
            Cursor mCursor = null;
            try
            {
                // fetch status from download entry
                mCursor = m_db.query(true, "downloads", new String[] { "status" }, "url=?", new String[] { sUrl }, null, null, null, null);
            }
            catch (Exception e)
            {
                Log.v("bfgDownloadDb", "exception polling database: " + e.toString());
            }
                     
            if (mCursor != null)
            {
                if (mCursor.moveToFirst())
                {
                    nStatus = mCursor.getInt(0);
                }
                mCursor.close();
            }
        }

        // Stored codes are the bfgDownload.DOWNLOAD_STATUS_* values written by setDownloadStatus,
        // so -1 here also covers a closed database or a failed query.
        return nStatus;
    }

    //----------------------------------------------------------------------------

    protected void setDownloadStatus(String sUrl, int nNewStatus)
    {
        // create content representing the new status for the download
        ContentValues args = new ContentValues();
        // Written as text. An update that matches no row changes nothing, so setting the status of
        // a URL that was never inserted has no effect.
        args.put("status", Integer.toString(nNewStatus));
                
        // update the download as indicated
        try
        {
            // The count of changed rows that update returns is ignored; given the primary key, it
            // can only be 0 or 1.
            if (m_db != null) m_db.update("downloads", args, "url=?", new String[] { sUrl });
        }
        catch (Exception e)
        {
            Log.v("bfgDownloadDb", "exception updating database: " + e.toString());
        }
    }
         
    //----------------------------------------------------------------------------

    protected int getDownloadSize(String sUrl)
    {
        // Returns 0 when there is no row, the same value as a row whose download has not yet
        // written any data.
        int nDownloadSize = 0;
         
        if (m_db != null)
        {
            Cursor mCursor = null;
            try
            {
                // fetch downloaded size from download entry
                mCursor = m_db.query(true, "downloads", new String[] { "downloaded_size" }, "url=?", new String[] { sUrl }, null, null, null, null);
            }
            catch (Exception e)
            {
                Log.v("bfgDownloadDb", "exception polling database: " + e.toString());
            }
                     
            if (mCursor != null)
            {
                if (mCursor.moveToFirst())
                {
                    // getInt holds at most 2^31-1; the service stores the file length cast to int.
                    nDownloadSize = mCursor.getInt(0);
                }
                mCursor.close();
            }
        }

        return nDownloadSize;
    }

    //----------------------------------------------------------------------------

    protected void setDownloadSize(String sUrl, int nNewSize)
    {
        // create content representing the new size for the download
        ContentValues args = new ContentValues();
        // The service calls this with the file length after each buffer it writes, so readers see
        // progress in bytes.
        args.put("downloaded_size", Integer.toString(nNewSize));
                
        // update the download as indicated
        try
        {
            if (m_db != null) m_db.update("downloads", args, "url=?", new String[] { sUrl });
        }
        catch (Exception e)
        {
            Log.v("bfgDownloadDb", "exception updating database: " + e.toString());
        }
    }
         
    //----------------------------------------------------------------------------

    protected int getDownloadStopRequest(String sUrl)
    {
        // Returns -1 for a closed database, a failed query or a missing row. The service treats
        // any nonzero value as a stop, so if the row disappears mid-download, the -1 ends the loop
        // just as a request of 1 would.
        int nStopRequest = -1;
         
        if (m_db != null)
        {
            Cursor mCursor = null;
            try
            {
                // fetch download stop request flag from download entry
                mCursor = m_db.query(true, "downloads", new String[] { "stop_request" }, "url=?", new String[] { sUrl }, null, null, null, null);
            }
            catch (Exception e)
            {
                Log.v("bfgDownloadDb", "exception polling database: " + e.toString());
            }
                     
            if (mCursor != null)
            {
                // A URL with no row keeps the -1 above.
                if (mCursor.moveToFirst())
                {
                    nStopRequest = mCursor.getInt(0);
                }
                mCursor.close();
            }
        }

        return nStopRequest;
    }

    //----------------------------------------------------------------------------

    protected void setDownloadStopRequest(String sUrl, int nStopRequest)
    {
        // create content representing the new stop request for the download
        ContentValues args = new ContentValues();
        // bfgDownload.stopDownload writes 1 here, and the service writes 0 back when it ends a
        // download on that request.
        args.put("stop_request", Integer.toString(nStopRequest));
                
        // update the download as indicated
        try
        {
            // With no row for the URL nothing is updated, and the stop request is not recorded.
            if (m_db != null) m_db.update("downloads", args, "url=?", new String[] { sUrl });
        }
        catch (Exception e)
        {
            Log.v("bfgDownloadDb", "exception updating database: " + e.toString());
        }
    }
         
    //----------------------------------------------------------------------------

}
