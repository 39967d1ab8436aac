/*
 * Replacement for the expansion-file downloader library, which no registry here serves: only the
 * members this game calls, written from those callers. The licence server can't be had here
 * either: its stand-in below refuses every check, so no download ever begins.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;

/** Checks the licence on each start and reports its state to the connected client. */
public abstract class DownloaderService extends Service implements IDownloaderService {

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    private int mState = IDownloaderClient.STATE_IDLE;
    private Messenger mClientMessenger;

    private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
                    requestPauseDownload();
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
                    requestContinueDownload();
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
                    onClientUpdated((Messenger) msg.getData().getParcelable(
                            DownloaderServiceMarshaller.PARAM_MESSENGER));
                    break;
            }
        }
    });

    /** Stand-in for the licence server, which can't be reached here: it refuses every check. */
    static boolean licenceServerAllows(String publicKey, byte[] salt, String packageName) {
        Log.i("DownloaderService", "licence check for " + packageName + " refused");
        return false;
    }

    private void checkLicence() {
        // The check never passes here, so each start or continue ends in STATE_FAILED_UNLICENSED,
        // whereas the library asks Google Play's licensing server with this key and salt and, when
        // allowed, goes on to fetch the expansion files.
        if (!licenceServerAllows(getPublicKey(), getSALT(), getPackageName())) {
            setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
        }
    }

    private void setState(int state) {
        mState = state;
        if (mClientMessenger != null) {
            Message m = Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED);
            Bundle data = new Bundle();
            data.putInt(DownloaderClientMarshaller.PARAM_NEW_STATE, state);
            m.setData(data);
            try {
                mClientMessenger.send(m);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        checkLicence();
        return START_NOT_STICKY;
    }

    @Override
    public void requestPauseDownload() {
        setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
    }

    @Override
    public void requestContinueDownload() {
        checkLicence();
    }

    @Override
    public void onClientUpdated(Messenger clientMessenger) {
        mClientMessenger = clientMessenger;
        setState(mState);
    }
}
