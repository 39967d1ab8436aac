/*
 * Replacement for the expansion-file downloader library, which no registry here serves: only the
 * members this game calls, written from those callers.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/** What the download service tells the game. */
public interface IDownloaderClient {
    int STATE_IDLE = 1;
    int STATE_PAUSED_BY_REQUEST = 7;
    int STATE_FAILED_UNLICENSED = 15;

    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
