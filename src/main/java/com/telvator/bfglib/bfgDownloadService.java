package com.telvator.bfglib;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * This is a started, unbound service. Each start intent is one download job, and jobs run one at a
 * time, in order, on a single handler thread.
 */
public class bfgDownloadService extends Service
{
                                                    
    private DownloadHandler     m_downloadHandler = null;         // reference to the thread handler
    private bfgDownloadDb       m_downloadDb = null;              // database instance

    //----------------------------------------------------------------------------

    @Override
    public void onCreate()
    {
        Log.v("bfgDownloadService", "service created");

        // create new db instance
        m_downloadDb = new bfgDownloadDb(this);
        // If open fails, the database methods become no-ops, but downloads still run without any
        // progress or status being recorded.
        m_downloadDb.open();    // open the db
        
        // create thread that handles download requests
        HandlerThread thread = new HandlerThread("bfgDownloadService");
        // The download thread is given maximum priority; its loop sleeps 100 ms between chunks,
        // which yields time to other threads.
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
        m_downloadHandler = new DownloadHandler(thread.getLooper());
    }

    //----------------------------------------------------------------------------

    @Override
    public void onDestroy()
    {
        // release the db
        m_downloadDb.close();
        m_downloadDb = null;
        // end the download thread; a new service instance starts its own
        m_downloadHandler.getLooper().quit();

        Log.v("bfgDownloadService", "service destroyed");
    }
    
    //----------------------------------------------------------------------------

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
    
    //----------------------------------------------------------------------------

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            Message msg = m_downloadHandler.obtainMessage();
            // startId travels with the message so that stopSelf(startId) stops the service only
            // after the most recent start request has been handled.
            msg.arg1 = startId;
            msg.obj = intent;
            m_downloadHandler.sendMessage(msg);
        }
        
        // START_STICKY can restart the service with a null intent, which the null check above
        // ignores.
        return START_STICKY;
    }
    
    //----------------------------------------------------------------------------

    private final class DownloadHandler extends Handler
    {
        public DownloadHandler(Looper looper) { super(looper); }

        //----------------------------------------------------------------------------

        @Override
        public void handleMessage(Message msg)
        {
            // extract bundle
            Intent intent = (Intent)msg.obj;
            // Requests need url, filename and component as extras. resume is optional and counts
            // only when it is exactly "yes".
            Bundle extra = intent.getExtras();
            if (extra != null)
            {
                // pull request info from the bundle
                String sUrl = extra.getString("url");
                String sFilename = extra.getString("filename");
                String sComponent = extra.getString("component");
                String sResume = extra.getString("resume");
                boolean bResume = false;
                if (sResume != null)
                    if (sResume.equals("yes")) bResume = true;
                
                if ((sUrl != null) && (sFilename != null) && (sComponent != null))
                    downloadFile(sUrl, sFilename, bResume, sComponent);
            }
            
            // stop the service
            stopSelf(msg.arg1);
        }
        
        //----------------------------------------------------------------------------
        
        public void downloadFile(String sUrl, String sFilename, boolean bResume, String sComponent)
        {
            boolean bSuccess = false;
            int nStopRequest = 0;
            
            // put the download in the database
            m_downloadDb.insertDownload(sUrl, sFilename, sComponent);
            // If a row for this URL already exists, the insert is ignored and this resets its
            // status to in progress, so a resumed or retried download reuses the row.
            m_downloadDb.setDownloadStatus(sUrl, bfgDownload.DOWNLOAD_STATUS_IN_PROGRESS);
                                        
            // download the file, put it in the download table
            FileOutputStream  outWriter = null;
            HttpClient        downloadClient = null;
            try
            {
                // set up download
                File outFile = new File(sFilename);
                BufferedInputStream inReader;
                byte[]            cbArray = new byte[1024 * 128];   // 128K buffer
                    
                Log.v("bfgDownloadService", "begin downloading " + sUrl + " to " + sFilename + ", resume: " + bResume);

                HttpParams httpParameters = new BasicHttpParams();
                // Connect times out after 3 s and socket reads after 5 s; a stalled read throws,
                // which ends up recorded as an error.
                HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
                HttpConnectionParams.setSoTimeout(httpParameters, 5000);

                downloadClient = new DefaultHttpClient(httpParameters);
                HttpGet httpGet = new HttpGet(new URI(sUrl));
                if (!bResume)
                {
                    // if starting a fresh download, make sure any existing file is removed
                    outFile.delete();
                }
                else if (outFile.exists())
                {
                    // get the current size of the download
                    long nCurLength = outFile.length();

                    // add http header indicating to continue reading from this position
                    httpGet.addHeader("Range", "bytes=" + nCurLength + "-");
                    Log.v("bfgDownloadService", "resume downloading " + sUrl + " at position " + nCurLength);

                    // prime the progess bar
                    m_downloadDb.setDownloadSize(sUrl, (int)outFile.length());
                }
                
                HttpResponse response = downloadClient.execute(httpGet);
                final int nCode = response.getStatusLine().getStatusCode();
                // Only a 2xx answer's body is the file; an error answer's body is not written.
                final boolean bFileData = (nCode >= 200 && nCode <= 299);
                inReader = new BufferedInputStream(response.getEntity().getContent());

                // A 206 continues the existing file, so it is appended to; a 200 holds the whole
                // file and replaces what a resume had (for a fresh download the file was deleted
                // above). Other answers leave the file as it is.
                outWriter = new FileOutputStream(outFile, nCode != HttpStatus.SC_OK);

                // while there is data to be read, and no stop flags are set, then keep stuffing data into the file
                int nReadBytes;
                do
                {
                    nReadBytes = bFileData ? inReader.read(cbArray) : 0;
                    if (nReadBytes > 0)
                    {
                        // put the bytes that were just read into the disk file
                        outWriter.write(cbArray, 0, nReadBytes);
                        
                        // see if a stop is being requested
                        nStopRequest = m_downloadDb.getDownloadStopRequest(sUrl);
                        
                        // update db with the current size of the download
                        m_downloadDb.setDownloadSize(sUrl, (int)outFile.length());

                        // notify that progress has been made
                        sendBroadcast(new Intent("com.telvator.bfglib.bfgDownloadService.NOTIFY"));
                        
                        // The stop flag is checked only after a chunk has been written, so up to
                        // 128 KB more can land on disk after a stop is requested.
                        if (nStopRequest != 0)
                        {
                            Log.v("bfgDownloadService", "stop requested for " + sUrl);
                        }
                        else
                        {
                            // give other threads time to do stuff, and also hopefully can be interrupted
                            Thread.sleep(100);
                        }
                    }
                }
                while ((nReadBytes > 0) && (nStopRequest == 0));
                
                // if a stop is being forced and the loop wasn't exited due to a buffer underrun, then abort the active download transaction
                if ((nStopRequest != 0) && (nReadBytes != 0))
                {
                    // After a stop the response body was not read to its end, so the request is
                    // aborted instead of being drained.
                    httpGet.abort();
                }
                else
                {
                    // check status code
                    // A 416 answer to a Range request means the file was already complete.
                    if (bFileData || nCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE)
                    {
                        // a 416 means the download was resumed at EOF, so don't call it an error
                        bSuccess = true;
                        Log.v("bfgDownloadService", "successfully downloaded " + sUrl);
                    }
                    else
                    {
                        // error connecting, let http connection die
                        if(nStopRequest == 0)
                        {
                            Log.v("bfgDownloadService", "error downloading " + sUrl + ", status code: " + nCode);
                        }
                        else
                        {
                            httpGet.abort();
                        }
                    }
                }
                
                // clean up download resources
                outWriter.close();
                inReader.close();
            }
            catch(Exception ex)
            {
                // An exception raised after a stop request is treated as part of stopping, not as
                // an error.
                if (nStopRequest != 0)
                    Log.v("bfgDownloadService", "download stopped for " + sUrl);
                else
                    Log.v("bfgDownloadService", "error dowloading " + sUrl + ": " + ex.toString());
            }
            finally
            {
                // However the download ended, the file is closed and the client's connections
                // with the response stream are shut.
                try
                {
                    if (outWriter != null) outWriter.close();
                }
                catch (IOException e) {}
                if (downloadClient != null) downloadClient.getConnectionManager().shutdown();
            }

            // update the download's status
            if (nStopRequest != 0)
            {
                // The stop flag is cleared so that a later download of the same URL is not stopped
                // immediately.
                m_downloadDb.setDownloadStopRequest(sUrl, 0);
                m_downloadDb.setDownloadStatus(sUrl, bfgDownload.DOWNLOAD_STATUS_INTERRUPTED_BY_USER);
            }
            else
            {
                m_downloadDb.setDownloadStatus(sUrl, (bSuccess) ? bfgDownload.DOWNLOAD_STATUS_COMPLETED_SUCCESS : bfgDownload.DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR);
            }
        
            // notify that the download has finished
            sendBroadcast(new Intent("com.telvator.bfglib.bfgDownloadService.NOTIFY"));
        }
    }
    
    //----------------------------------------------------------------------------
}
