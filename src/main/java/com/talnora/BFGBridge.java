/*
 * Forwards game calls to the bfg library's modules for lifecycle, event reporting, ads, rating,
 * newsletter settings and downloads. Two native methods let the library call back into game code.
 * The constructor routes the rating-ad callback to requestRatingPleaScreen, and beginDownload
 * routes download status changes to updateDownloadStatus. Downloads are keyed by the URL, passed
 * through unchanged, and their files are named after that same string under the library's local
 * storage path. askDownloadOK puts up a confirmation dialog on the UI thread, and the caller polls
 * it for the answer.
 */
package com.talnora;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Process;

import com.telvator.bfglib.bfgAds;
import com.telvator.bfglib.bfgDownload;
import com.telvator.bfglib.bfgLib;
import com.telvator.bfglib.bfgRating;
import com.telvator.bfglib.bfgReporting;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgSplash;

import java.util.HashMap;

public class BFGBridge {
	int		m_downloadOK = -1;
	boolean	m_bDialogInterrupted;
	Runnable downloadPrompt = null;
	
	public void onStart(FOCALActivity activity) {
		bfgLib.start(activity);
	}
	
	public void onStop() {
		bfgLib.stop();
	}
	
	public void onPause() {
		bfgLib.pause();
	}
	
	public void onResume() {
		bfgLib.resume();
	}
	
	/**
	 * Parameters are read as alternating key and value, so {"level","3"} becomes one entry,
	 * level=3. An odd count makes the last value read run past the array end. An empty array sends
	 * the event with no parameters.
	 */
	public void report(String eventName, String[] parameters) {		
		if (parameters.length != 0) {
			HashMap<String, String> parm = new HashMap<String, String>();
			
			for (int i=0; i<parameters.length; i+=2)
				parm.put(parameters[i], parameters[i+1]);
			
			bfgReporting.reportEventWithParams(eventName, parm);
		}
		else
			bfgReporting.reportEvent(eventName);
	}
	
	public void beginAds(boolean onTop) {
		bfgAds.beginAds(onTop ? bfgAds.Position.TOP : bfgAds.Position.BOTTOM);
	}
	
	public void endAds() {
		bfgAds.endAds();
	}
	
	public void hideAds() {
		bfgAds.hideAds();
	}
	
	public void showAds() {
		bfgAds.showAds();
	}
	
	public void rateGameImmediately() {
		bfgRating.rateGameImmediately();
	}
	
	public void userDidSignificantEvent() {
		bfgRating.userDidSignificantEvent();
	}
	
	public void newsletterAdTapped() {
		bfgSplash.newsletterAdTapped();		
	}
	
	public boolean newsletterSubscribed() {
		String setting = bfgSettings.getValue("newsletter_subscribed");
		
		// Only the stored string "1" counts as subscribed. A missing setting or any other value
		// yields false.
		return setting != null && setting.compareTo("1")==0;
	}
	
	public BFGBridge() {
		// The library runs this Runnable when it wants the rating plea shown, and the native side
		// supplies that screen.
		bfgRating.setRatingAdCallback(new Runnable() {
			public void run() {
				requestRatingPleaScreen();
			}
		});	
	}
	
	// native interfaces
	public native void	requestRatingPleaScreen();
		
	// download functions
	private String filename(String arg) {
		// The whole URL string is appended as is, so any slashes in it become part of the returned
		// path.
		return bfgDownload.getLocalStoragePath() + "/" + arg;
	}
	
	private String url(String arg) {
		return arg;	
	}
	
	public int getDownloadStatus(String url) {
		return bfgDownload.getDownloadStatus(url(url));
	}
	
	public int getLocalStorageFreeMegabytes() {
		return bfgDownload.getLocalStorageFreeMegabytes();
	}

	public void beginDownload(String url, boolean overwrite) {
		// The callback is set again at every download start, so status changes for the newest
		// download reach the native updateDownloadStatus.
		bfgDownload.setDownloadStatusChangeCallback(new Runnable() {
			public void run() {
				updateDownloadStatus();
			}
		});
		
		bfgDownload.beginDownload(url(url), filename(url), overwrite);
	}
	
	// JNI interfaces
	public native void	updateDownloadStatus();

	public int getDownloadSize(String url) {
		return bfgDownload.getDownloadSize(url(url));
	}
	
	public void stopDownload(String url) {
		bfgDownload.stopDownload(url(url));
	}
	
	public String getDownloadFilename(String url) {
		return filename(url);
	}
	
	/**
	 * The dialog is posted to the UI thread and the method returns at once, so the first call
	 * returns -1 and callers poll until it reads 1. downloadPrompt is never cleared, so the dialog
	 * is built only once per instance and later calls just return the current answer. With no
	 * activity, -1 is returned and nothing is shown.
	 */
	public int askDownloadOK(final String sCaption, final String sBody, final String sOK, final String sCancel) {
		final Activity activity = FOCAL.activity;
		
		m_bDialogInterrupted = false;
		
		if (activity != null) {
			if (downloadPrompt == null) {
				m_downloadOK = -1;
				
				downloadPrompt = new Runnable() {				
					public void run() {
						
						AlertDialog.Builder alertbox = new AlertDialog.Builder(activity);
						
						alertbox.setCancelable(false);
						alertbox.setTitle(sCaption);
						alertbox.setMessage(sBody);
						alertbox.setPositiveButton(sOK, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								m_downloadOK = 1;
							}
						});

						alertbox.setNegativeButton(sCancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Choosing Cancel ends the app: the activity is finished and the
								// whole process is killed.
								activity.finish();								
								m_downloadOK = 0;
								Process.killProcess(Process.myPid());
							}
						});

						AlertDialog alert = alertbox.create();
						alert.show();
					}
				};
				
				activity.runOnUiThread(downloadPrompt);
			}
		}

		return m_downloadOK;
	}
}
