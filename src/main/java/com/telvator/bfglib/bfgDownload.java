package com.telvator.bfglib;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

//============================================================================
      
public class bfgDownload
{
    //----------------------------------------------------------------------------

    public static String getLocalStoragePath()
    {
        // default to the app's internal files folder
        String sStoragePath = bfgLib.getActivity().getFilesDir().getAbsolutePath();

        // but if the android version is 2.2 or better and if there's a readable sdcard, put the files there
        if (android.os.Build.VERSION.SDK_INT >= 8)
        {
            // Any exception while probing external storage is swallowed and leaves the internal
            // files path in place, so this method always returns some path.
            try
            {
                String sStorageState = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(sStorageState))
                {
                    // getExternalFilesDir is app-specific, so the chosen folder is tied to this
                    // package and not shared with other apps.
                    sStoragePath = bfgLib.getActivity().getExternalFilesDir(null).getAbsolutePath();
                }
            }
            catch (Exception e1)
            {
                Log.v("bfgDownload", "No permission to access external storage, missing android.permission.WRITE_EXTERNAL_STORAGE in manifest");
            }
        }

        return sStoragePath;
    }

    //----------------------------------------------------------------------------

    public static int getLocalStorageFreeMegabytes()
    {
        String sStoragePath = getLocalStoragePath();

        StatFs fsstats = new StatFs(sStoragePath);
        // The block count is widened to long before multiplying, because blocks times block size
        // can pass 2^31 on large cards. For example 500000 blocks of 4096 bytes is 2048000000 bytes,
        // which divides to 1953 MB.
        int nFreeMegs = (int)((long)fsstats.getAvailableBlocks() * fsstats.getBlockSize() / (1024 * 1024));
        return nFreeMegs;
    }

    //----------------------------------------------------------------------------

    public static final int DOWNLOAD_STATUS_UNLISTED                 = -1;   // download filename and download progress unknown for this download
    /**
     * These codes are what the service writes into the status column of the downloads table.
     * DOWNLOAD_STATUS_UNLISTED is never stored; it is what the getters return when no row or
     * database is available.
     */
    public static final int DOWNLOAD_STATUS_IN_PROGRESS              = 0;    // download is in progress
    public static final int DOWNLOAD_STATUS_COMPLETED_SUCCESS        = 1;    // download has completed successfully
    public static final int DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR   = 2;    // download was interrupted by error
    public static final int DOWNLOAD_STATUS_INTERRUPTED_BY_USER      = 3;    // download was interrupted by stop request
    
    //****************************************************************************

    private static Runnable m_downloadStatusChangeRunnable = null;

    //----------------------------------------------------------------------------

    public static void setDownloadStatusChangeCallback(Runnable statusRunnable)
    {
        // Only one callback is kept, and a later call replaces the earlier one. Passing null turns
        // off notifications.
        m_downloadStatusChangeRunnable = statusRunnable;
    }

    //----------------------------------------------------------------------------

    public static boolean beginDownload(String sUrl, String sFilename, boolean bResume)
    {
        boolean bSuccess = false;

        // The key in the download table is data_url + "/" + package name + "/" + sUrl.
        // stopDownload, getDownloadFilename, getDownloadStatus and getDownloadSize rebuild this
        // same string, so all five places must build it the same way or lookups will miss the row.
        String sDataUrl = bfgSettings.getConfig("data_url");
        if ((sDataUrl != null) && (!sDataUrl.equals("")))
        {
            // if the specified data_url doesn't end in a "/" then add one
            if (!sDataUrl.endsWith("/"))
                sDataUrl += "/";

            // add the package to the url
            sDataUrl += bfgLib.getActivity().getPackageName() + "/";

            // append the url passed in to be downloaded
            sDataUrl += sUrl;
            
            Log.v("bfgDownload", "game requests download of " + sDataUrl);
            // "game" is stored as the component column, which tags the row as a game-requested
            // download.
            bSuccess = bfgUtils.beginDownload(sDataUrl, sFilename, bResume, "game");
        }
        else
        {
            // With no data_url configured, nothing is queued and false is returned.
            Log.v("bfgDownload", "error, data_url not set in bfgconfig.json; download not started");
        }
        
        return bSuccess;
    }

    //----------------------------------------------------------------------------

    public static void stopDownload(String sUrl)
    {

        String sDataUrl = bfgSettings.getConfig("data_url");
        if ((sDataUrl != null) && (!sDataUrl.equals("")))
        {
            // The stop request is only a flag in the table. The service polls it between buffer
            // reads, so the stop takes effect after the next chunk, not right away.
            bfgDownloadDb downloadDb = bfgUtils.getDownloadDb();
    
            // if the specified data_url doesn't end in a "/" then add one
            if (!sDataUrl.endsWith("/"))
                sDataUrl += "/";
    
            // add the package to the url
            sDataUrl += bfgLib.getActivity().getPackageName() + "/";
    
            // append the url to be stopped to the data_url
            sDataUrl += sUrl;
    
            if (downloadDb != null)
            {
                Log.v("bfgDownload", "request stop of " + sDataUrl);
                // If no row matches the URL, the update changes nothing and the request is
                // silently ignored.
                downloadDb.setDownloadStopRequest(sDataUrl, 1);
            }
        }
        
    }

    //----------------------------------------------------------------------------

    public static String getDownloadFilename(String sUrl)
    {
        // An empty string is returned for a missing database, a missing data_url or an unknown
        // URL.
        String sFilename = "";
        
        bfgDownloadDb downloadDb = bfgUtils.getDownloadDb();
        if (downloadDb != null)
        {
            String sDataUrl = bfgSettings.getConfig("data_url");
            if ((sDataUrl != null) && (!sDataUrl.equals("")))
            {
                // if the specified data_url doesn't end in a "/" then add one
                if (!sDataUrl.endsWith("/"))
                    sDataUrl += "/";

                // add the package identifier to the data url
                sDataUrl += bfgLib.getActivity().getPackageName() + "/";

                // append the filename
                sDataUrl += sUrl;

                sFilename = downloadDb.getDownloadFilename(sDataUrl);
            }
        }
        
        return sFilename;
    }

    //----------------------------------------------------------------------------

    public static int getDownloadStatus(String sUrl)
    {
        int nDownloadStatus = DOWNLOAD_STATUS_UNLISTED;
        
        bfgDownloadDb downloadDb = bfgUtils.getDownloadDb();
        if (downloadDb != null)
        {
            String sDataUrl = bfgSettings.getConfig("data_url");
            if ((sDataUrl != null) && (!sDataUrl.equals("")))
            {
                // if the specified data_url doesn't end in a "/" then add one
                if (!sDataUrl.endsWith("/"))
                    sDataUrl += "/";

                // add the package identifier to the data url
                sDataUrl += bfgLib.getActivity().getPackageName() + "/";

                // append the filename
                sDataUrl += sUrl;

                nDownloadStatus = downloadDb.getDownloadStatus(sDataUrl);
            }
        }
        
        return nDownloadStatus;
    }

    //----------------------------------------------------------------------------

    public static int getDownloadSize(String sUrl)
    {
        // Zero is returned both for an unknown download and for one that has not received any
        // bytes yet.
        int nDownloadSize = 0;
        
        bfgDownloadDb downloadDb = bfgUtils.getDownloadDb();
        if (downloadDb != null)
        {
            String sDataUrl = bfgSettings.getConfig("data_url");
            if ((sDataUrl != null) && (!sDataUrl.equals("")))
            {
                // if the specified data_url doesn't end in a "/" then add one
                if (!sDataUrl.endsWith("/"))
                    sDataUrl += "/";

                // add the package identifier to the data url
                sDataUrl += bfgLib.getActivity().getPackageName() + "/";

                // append the filename
                sDataUrl += sUrl;

                // get size from db
                nDownloadSize = downloadDb.getDownloadSize(sDataUrl);
            }
        }
        
        return nDownloadSize;
    }

    //----------------------------------------------------------------------------

    static void downloadStatusChanged()
    {
        if (m_downloadStatusChangeRunnable != null)
        {
            // The callback is posted through bfgUtils rather than run here, because this method is
            // reached from the service's download thread.
            bfgUtils.postRunnable(m_downloadStatusChangeRunnable);
        }
    }

    //----------------------------------------------------------------------------
}
