/*
 * Broadcast receiver that, when it fires, asks the expansion downloader library to start
 * CMDownloaderService if a download is still needed. A missing package only prints a stack trace.
 */
package com.talnora.sideload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class CMAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // try to use the downloader library to alert the service
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context,
                    intent, CMDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
