/*
 * Replacement for the expansion-file downloader library, which no registry here serves: only the
 * members this game calls, written from those callers.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/** Turns the game's requests into messages to the download service. */
public class DownloaderServiceMarshaller {
    public static final int MSG_REQUEST_PAUSE_DOWNLOAD = 1;
    public static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 2;
    public static final int MSG_REQUEST_CLIENT_UPDATE = 3;
    public static final String PARAM_MESSENGER = "messenger";

    public static IDownloaderService CreateProxy(final Messenger msg) {
        return new IDownloaderService() {
            private void send(int what, Bundle data) {
                Message m = Message.obtain(null, what);
                m.setData(data);
                try {
                    msg.send(m);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void requestPauseDownload() {
                send(MSG_REQUEST_PAUSE_DOWNLOAD, new Bundle());
            }

            @Override
            public void requestContinueDownload() {
                send(MSG_REQUEST_CONTINUE_DOWNLOAD, new Bundle());
            }

            @Override
            public void onClientUpdated(Messenger clientMessenger) {
                Bundle data = new Bundle();
                data.putParcelable(PARAM_MESSENGER, clientMessenger);
                send(MSG_REQUEST_CLIENT_UPDATE, data);
            }
        };
    }
}
