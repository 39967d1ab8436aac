/*
 * Replacement for the expansion-file downloader library, which no registry here serves: only the
 * members this game calls, written from those callers.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/** The requests the game sends the download service. */
public interface IDownloaderService {
    void requestPauseDownload();

    void requestContinueDownload();

    /** Names the messenger that gets the service's state from now on. */
    void onClientUpdated(Messenger clientMessenger);
}
