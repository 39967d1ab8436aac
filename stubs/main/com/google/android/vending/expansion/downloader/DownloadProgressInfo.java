/*
 * Replacement for the expansion-file downloader library, which no registry here serves: only the
 * members this game calls, written from those callers.
 */
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;
}
