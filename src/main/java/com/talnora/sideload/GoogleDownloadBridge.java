/*
 * Connects the expansion-file downloader library to native code. It keeps a status code, a byte
 * count and the target path, which native callers read through the accessors, and it calls the
 * native updateDownloadStatus after each change. onCreate must run first: it computes the path and
 * marks a file that is already present as complete (status 1). beginDownload posts StartDownload
 * to the UI thread, which starts CMDownloaderService when needed and creates and connects a client
 * stub. The connection leads to onServiceConnected, where the remote service proxy becomes usable.
 * A pause asked for before then is kept in a flag and sent once the service connects.
 */
package com.talnora.sideload;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Messenger;
import android.util.Log;

import com.talnora.Config;
import com.talnora.FOCAL;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

public class GoogleDownloadBridge implements IDownloaderClient {

    // our download state codes and file details

    int currentSize = 0;
    /**
     * 0, 1, 2, 3 or -1, as set in onDownloadStateChanged; onCreate sets 1 when the file is already
     * on disk, and beginDownload then does nothing.
     */
    int currentStatus = 0;
    boolean fileExists;
    String fullPath;
    IStub mDownloaderClientStub;

    /**
     * Null until onServiceConnected, so every use of it outside that method checks for null first.
     */
    private IDownloaderService mRemoteService;
    /**
     * Set by stopDownload while no service is connected; onServiceConnected sends the pause and
     * clears it, and beginDownload clears it when the stub exists.
     */
    boolean downloadStoppedBeforeCreated = false;

    public void onCreate() {
        Log.i("FOCAL", "GoogleDownloadBridge onCreate");

        // first, discover if the file exists
        int packageVersion = 1;
        // If the lookup fails or gives no info, version 1 is used to name the file.
        try {
            PackageInfo pi = FOCAL.activity.getPackageManager().getPackageInfo(
                    FOCAL.activity.getPackageName(), 0);
            if (pi != null) {
                packageVersion = pi.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        String fname = Helpers.getExpansionAPKFileName(FOCAL.activity, true,
                packageVersion);

        fullPath = Helpers.generateSaveFileName(FOCAL.activity, fname);

        // Counts as present only when the size matches Config.downloadSize, so a partial file
        // leaves the status at 0.
        fileExists = Helpers.doesFileExist(FOCAL.activity, fname,
                Config.downloadSize, true);
        if (fileExists) {
            Log.i("FOCAL", "Google sideload file already exists");
            currentStatus = 1;
        }
    }

    private String nullClient() {
        return (mDownloaderClientStub == null) ? " null client"
                : "existing client";
    }

    public void onStart() {
        Log.i("FOCAL", "GoogleDownloadBridge onStart()" + nullClient());
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.connect(FOCAL.activity);
            Log.i("FOCAL", "onStart() finished with non-null client stub");
        }
    }

    public void onStop() {
        Log.i("FOCAL", "GoogleDownloadBridge onStop()" + nullClient());
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.disconnect(FOCAL.activity);
        }
    }

    // ===== implementations of the Google IDownloaderClient interfaces =====
    // ======================================================================

    @Override
    public void onServiceConnected(Messenger m) {
        Log.i("FOCAL", "GoogleDownloadBridge onServiceConnected()");
        // Registering the stub's messenger lets the service send state and progress back to this
        // object. The stub is always set here, because the connection only comes from onStart
        // after StartDownload has created it.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
        if (downloadStoppedBeforeCreated) {
            Log.i("FOCAL", "Pausing on start");
            downloadStoppedBeforeCreated = false;
            mRemoteService.requestPauseDownload();
        }

    }

    @Override
    public void onDownloadStateChanged(int newState) {
        // Maps library states to the status that native code reads: idle, paused by request and 18
        // give 3; 2 to 4 give 0; 5 gives 1 and forces the size to the full expected size;
        // unlicensed and 16 give -1; every other state gives 2.
        switch (newState) {
        case STATE_IDLE:
        case STATE_PAUSED_BY_REQUEST:
        case 18:
            currentStatus = 3;
            break;

        case 2:
        case 3:
        case 4:
            currentStatus = 0;
            break;

        // Download successful
        case 5:
            currentStatus = 1;
            currentSize = Config.downloadSize;
            break;

        // Download failure
        case STATE_FAILED_UNLICENSED:
        case 16:
            currentStatus = -1;
            break;

        default:
            currentStatus = 2;
            break;
        }

        updateDownloadStatus();
        Log.i("FOCAL", "Download State=" + newState);

        // A second switch picks an error family only for some states. For example, state 14 gives
        // "sdcard", so the lookups use gdown_err_sdcard_title and gdown_err_sdcard_message.
        String errorType = null;
        switch (newState) {

        // Critical conditions
        case 6:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
            errorType = "cellular";
            break;

        case 14:
        case 17:
            errorType = "sdcard";
            break;

        case STATE_FAILED_UNLICENSED:
        case 16:
            errorType = "url";
            break;

        case 19:
            errorType = "fail";
            break;

        // non-critical conditions
        default:
            break;
        }

        if (null != errorType) {
            final String titleID = "gdown_err_" + errorType + "_title";
            final String messageID = "gdown_err_" + errorType + "_message";
            // The runnable sent with the message kills this process when it runs.
            FOCAL.activity.notifyUserWithCallback(
                    FOCAL.StringTableLookup(titleID),
                    FOCAL.StringTableLookup(messageID),
                    new Runnable() {
                        @Override
                        public void run() {
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });
        }
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        // The overall progress is narrowed to int; getDownloadSize returns this value.
        currentSize = (int) progress.mOverallProgress;
        updateDownloadStatus();
    }

    // ==== various accessors needed by the native download system =======
    // ===================================================================

    public int getDownloadSize(String urlThatCanBeIgnored) {
        // Every accessor ignores its URL argument and answers for the single expansion file.
        return currentSize;
    }

    public int getDownloadStatus(String urlThatCanBeIgnored) {
        return currentStatus;
    }

    /**
     * Before the service connects, the pause is only recorded and is sent later by
     * onServiceConnected.
     */
    public void stopDownload(String urlThatCanBeIgnored) {
        if (null != mRemoteService) {
            Log.i("FOCAL", "pause download");
            mRemoteService.requestPauseDownload();
        } else {
            Log.i("FOCAL", "Pause before service exists");
            downloadStoppedBeforeCreated = true;
        }
    }

    public String getDownloadFilename(String urlThatCanBeIgnored) {
        return fullPath;
    }

    public void beginDownload(String urlThatCanBeIgnored, boolean continueDownload) {
        if (1 == currentStatus) {
            return; // file is already complete
        }

        // A stub means StartDownload has already run, so only a resume can be needed here.
        if (mDownloaderClientStub != null) {
            // library has started, resume if we got 'continue'
            downloadStoppedBeforeCreated = false;
            if (continueDownload) {
                Log.i("FOCAL", "resume download");
                // Before the service connects there is nothing to ask: with the pending pause
                // cleared above, the started download goes on once it does.
                if (null != mRemoteService) {
                    mRemoteService.requestContinueDownload();
                }
            }
        } else {
            // StartDownload builds intents and starts a service, so it runs on the UI thread
            // rather than on the caller's thread.
            FOCAL.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    StartDownload();
                }
            });
        }
    }

    public void StartDownload() {
        // Build an intent that we can use to return to this Activity
        Intent launchIntent = FOCAL.activity.getIntent();
        Intent intentToLaunchThisActivityFromNotification = new Intent(
                FOCAL.activity, FOCAL.activity.getClass());
        intentToLaunchThisActivityFromNotification
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // create an intent to launch this activity from the notification
        // _exactly_
        // as the user originally did, if they can
        intentToLaunchThisActivityFromNotification.setAction(launchIntent
                .getAction());
        // Copying the categories along with the action makes the notification reopen the activity
        // the way it was first launched.
        if (launchIntent.getCategories() != null) {
            for (String category : launchIntent.getCategories()) {
                intentToLaunchThisActivityFromNotification
                        .addCategory(category);
            }
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(FOCAL.activity,
                0, intentToLaunchThisActivityFromNotification,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Start the download service (if required)
        int startResult = 0;
        // If the package is not found, startResult stays 0 and the check below decides whether a
        // stub is made.
        try {
            startResult = DownloaderClientMarshaller
                    .startDownloadServiceIfRequired(FOCAL.activity,
                            pendingIntent, CMDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            Log.i("FOCAL", "NameNotFound exception");
            e.printStackTrace();
        }
        Log.i("FOCAL", "startResult=" + startResult);
        // the download service will need to be used to resume downloads
        if (DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED != startResult) {
            Log.i("FOCAL", "Creating client stub, expected size = "
                    + Config.downloadSize);
            mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(
                    this, CMDownloaderService.class);
            Log.i("FOCAL", "Calling onStart() to register stub");
            onStart();
        }

        // Native code is told the status even when no download was started.
        updateDownloadStatus();
    }

    // implemented natively; invoked whenever the download state or progress changes
    public native void updateDownloadStatus();
}
