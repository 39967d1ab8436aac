/*
 * Runs a rotating banner of images, read from a zip package, over the app's activity, and keeps
 * that package current by downloading a newer one over Wi-Fi. The static calls (beginAds, endAds,
 * hideAds, showAds and the lifecycle hooks) act on one shared instance and forward their work to
 * the instance's Handler, which runs a state machine in update(). That state machine is advanced
 * by three kinds of event: the slide animations ending, a delayed timer, and a background
 * LoaderThread that decodes and scales the next image. A new package is written to whichever of
 * two alternating files is free, so the package in use is never overwritten while it is read.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Queue;

import org.json.JSONObject;

public class bfgAds implements View.OnTouchListener, Animation.AnimationListener {
	
	/**
	 * Edge of the screen the banner is anchored to and slides in from.
	 */
	public enum Position {TOP, BOTTOM};

	/* functions which define this class */
	
	static public void beginAds(Position position) {
		// Does nothing until start() has made the instance; a second begin while ads already show
		// is ignored, so its position is not applied.
		if (m_Singleton != null && !m_bShowingAds) {
			m_adPosition = position;
			m_bShowingAds = true;
			m_Singleton.beginRotation();
		}
	}
	
	static public void endAds() {
		// Clearing the flag first means the lifecycle hooks will not restart rotation afterwards.
		if (m_Singleton != null && m_bShowingAds) {
			m_bShowingAds = false;
			m_Singleton.endRotation();
		}		
	}
	
	static public void hideAds() {
		// Only hides the banner; m_bShowingAds stays set, so showAds can bring it back.
		if (m_Singleton != null && m_bShowingAds) {
			m_Singleton.suspendRotation();
		}		
	}
	
	static public void showAds() {
		// Takes effect only if the banner is in SUSPENDED state; see resumeRotationOnUIThread.
		if (m_Singleton != null && m_bShowingAds) {
			m_Singleton.resumeRotation();
		}		
	}
	
	/* bfgAds Engine members and functions */
	
	static protected void start() {
		// Repeated calls keep the existing instance and its loaded package.
		if (m_Singleton == null) {
			m_Singleton = new bfgAds();
		}
	}
	
	static protected void stop() {
		if (m_Singleton != null) {
			// Tears rotation down directly on the calling thread, not through the Handler, before
			// the instance is dropped.
			if (m_bShowingAds) {
				m_Singleton.endRotationOnUIThread();				
			}
			m_Singleton = null;
		}
	}
	
	static protected void pause() {
		// Stops rotation but keeps m_bShowingAds set, so resume() can start it again.
		if (m_Singleton != null && m_bShowingAds) {
			m_Singleton.endRotationOnUIThread();				
		}
	}
	
	static protected void resume() {
		// Each resume may trigger an update check; downloadAdsPackage throttles itself to one
		// attempt per day.
		downloadAdsPackage();
		if (m_Singleton != null && m_bShowingAds) {
			m_Singleton.beginRotationOnUIThread();				
		}		
	}
	
	static protected void networkStateChanged(boolean bAvailable) {
		// The availability flag is not used; any network change just reruns the throttled update
		// check.
		downloadAdsPackage();
	}

	/**
	 * On success the new package becomes the current one and the other alternate file is deleted;
	 * on error the next check time is reset so the next check may retry at once.
	 */
	static protected void downloadStateChanged(String sUrl, String sFilename, int nStatus, int nDownloadedSize) {
		if (nStatus == bfgDownload.DOWNLOAD_STATUS_COMPLETED_SUCCESS) {
			Log.v("bfgAds", "ads package downloaded successfully");
			
			if (m_Singleton != null) {
				File fInternalDir = bfgLib.getAppContext().getFilesDir();
				
				// Rotation is stopped before the package changes and started again after, so the
				// view and loader are rebuilt against the new ad list.
				if (m_bShowingAds) {
					m_Singleton.endRotationOnUIThread();
				}
				bfgSettings.setValue("ads_package", sFilename);
				m_Singleton.setCurrentAdsPackage(sFilename);
				if (m_bShowingAds) {
					m_Singleton.beginRotationOnUIThread();				
				}		
				
				// The freshly downloaded file is kept and the other of the pair removed; for
				// example, a download into bfgads1.zip deletes bfgads0.zip.
				if (sFilename.contains("bfgads0")) {
					new File(fInternalDir, "bfgads1.zip").delete();
				} else {
					new File(fInternalDir, "bfgads0.zip").delete();					
				}
			}
			
		} else if (nStatus == bfgDownload.DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR) {
			Log.v("bfgAds", "error downloading the ads package");		
			
			// A negative time makes the next downloadAdsPackage call try again instead of waiting
			// a day.
			bfgSettings.setValue("next_adsdownload_time", "-1");
		} 		
	}
	
	/**
	 * Uses the package path saved in settings; with none saved, the bundled asset is copied to a
	 * new file and that path is saved. If the copy fails, the package stays unset and every
	 * rotation call does nothing.
	 */
	private bfgAds() {	
		String sAdsPackageFilename = bfgSettings.getValue("ads_package");
		boolean bAvailable = false;
		
		m_sAdsPackageFilename = null;
		
		if (sAdsPackageFilename != null && sAdsPackageFilename.length() > 0) {
			Log.v("bfgAds", "using ads package in " + sAdsPackageFilename);
			bAvailable = true;
		} else {
			// With no package yet, bfgads0.zip is chosen unless it already exists.
			sAdsPackageFilename = getNewAdsPackageFilename();
			boolean bSuccess = bfgUtils.extractAsset("bfgads.zip", sAdsPackageFilename);
			if (bSuccess) {
				Log.v("bfgAds", "copied ads package from bundle to " + sAdsPackageFilename);
				bfgSettings.setValue("ads_package", sAdsPackageFilename);
				bAvailable = true;
			} else {
				Log.v("bfgAds", "error copying ads package from bundle, ads disabled");			
			}
		}

		if (bAvailable) {
			setCurrentAdsPackage(sAdsPackageFilename);
		}
		
		// The Handler is bound to the looper of the thread that calls start(); every posted step,
		// timer and animation follow-up runs there.
		m_eventHandler = new Handler();
	}
	
	/**
	 * Reads the rules JSON from the zip and sets the banner height; if the JSON can't be read or
	 * parsed, the filename stays null and ads are disabled.
	 */
	private void setCurrentAdsPackage(String sAdsPackageFilename) {
		int nDisplayWidth, nDisplayHeight;
		Display display;
		
		display = ((WindowManager) bfgLib.getAppContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		nDisplayWidth = display.getWidth();
		nDisplayHeight = display.getHeight();

		m_sAdsPackageFilename = null;
		// Displays 1024 pixels wide or more get the tablet rules, narrower ones the phone rules.
		if (nDisplayWidth >= 1024) {
			m_adsJSONObject = bfgUtils.readJsonFromZip(sAdsPackageFilename, "rules-tablet.json");
		} else {
			m_adsJSONObject = bfgUtils.readJsonFromZip(sAdsPackageFilename, "rules-phone.json");
		}
		
		if (m_adsJSONObject != null) {
			m_sAdsPackageFilename = sAdsPackageFilename;
			// Banner height is one eighth of the display height clamped to 30..100 pixels; for
			// example, 480 gives 60, 1200 gives 100 and 200 gives 30.
			m_nRescaledHeight = (int) (nDisplayHeight * 0.125);
			if (m_nRescaledHeight < 30) {
				m_nRescaledHeight = 30;
			}
			if (m_nRescaledHeight > 100) {
				m_nRescaledHeight = 100;					
			}
			parseAdsPackage();
		}		 

		if (m_sAdsPackageFilename == null) {
			Log.v("bfgAds", "error parsing ads package, ads disabled");						
		}
		
	}
	
	/**
	 * Posted rather than run directly, so it can be called from any thread.
	 */
	private void beginRotation() {
		if (m_sAdsPackageFilename != null && m_eventHandler != null) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					beginRotationOnUIThread();
				}
			};	
			m_eventHandler.post(r);		
		}
	}
	
	/**
	 * The checks make a second begin a no-op while a view or timer already exists. Each begin
	 * makes a fresh loader thread, view and timer Runnable.
	 */
	private void beginRotationOnUIThread() {
		if (m_sAdsPackageFilename != null &&
			m_imageView == null &&
			m_timerRunnable == null) {
		
			m_loaderThread = new LoaderThread();
			m_loaderThread.setPriority(Thread.MIN_PRIORITY);
			m_loaderThread.start();
			m_imageView = new ImageView(bfgLib.getActivity());
			m_imageView.setOnTouchListener(this);
			m_timerRunnable = new Runnable() {
				@Override
				public void run() {
					onTimerCompleted();
				}
			};
	
			// From IDLE a first ad is picked and the machine enters through SUSPENDED, whose
			// update() branch queues the image load; if no ad is eligible nothing is shown.
			if (m_adStatus == AdStatus.IDLE) {
				boolean bSuccess = getNextAd();
				if (bSuccess) {
					m_adStatus = AdStatus.SUSPENDED;
					update();
				}
			} 
		}
	}
	
	private void endRotation() {
		if (m_sAdsPackageFilename != null && m_eventHandler != null) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					endRotationOnUIThread();
				}
			};	
			m_eventHandler.post(r);		
		}
	}
	
	/**
	 * Cancels the pending timer, stops the loader and drops the view; this must run on the
	 * Handler's thread because it touches the view hierarchy.
	 */
	private void endRotationOnUIThread() {
		if (m_imageView != null && m_timerRunnable != null) {
			m_eventHandler.removeCallbacks(m_timerRunnable);
			m_loaderThread.quit();
			m_loaderThread = null;
			// Only these three states have the view attached to a parent, so only they remove it.
			if (m_adStatus == AdStatus.TRANSITION_IN ||
				m_adStatus == AdStatus.DISPLAY ||
				m_adStatus == AdStatus.TRANSITION_OUT) {
				((ViewGroup)m_imageView.getParent()).removeView(m_imageView);
			}
			// A suspended status is kept so that, after a later begin, showAds can resume where it
			// left off.
			if (m_adStatus != AdStatus.SUSPENDED) {
				m_adStatus = AdStatus.IDLE;
			}
			m_timerRunnable = null;
			m_imageView = null;		
			// A load still queued on the quit loader never arrives, so a restart awaits none.
			m_bLoadingBitmap = false;
			m_nextBitmap = null;
		}
	}	
	
	
	private void suspendRotation() {
		if (m_sAdsPackageFilename != null && m_eventHandler != null) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					suspendRotationOnUIThread();
				}
			};	
			m_eventHandler.post(r);		
		}
	}
	
	/**
	 * Hides the banner at once: the timer is cancelled, the view detached and disabled, and the
	 * status becomes SUSPENDED so animation ends and timers no longer advance it.
	 */
	private void suspendRotationOnUIThread() {
		if (m_imageView != null && m_adStatus != AdStatus.SUSPENDED) {
			AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
			m_eventHandler.removeCallbacks(m_timerRunnable);
			if (m_adStatus == AdStatus.TRANSITION_IN ||
				m_adStatus == AdStatus.DISPLAY ||
				m_adStatus == AdStatus.TRANSITION_OUT) {
				((ViewGroup)m_imageView.getParent()).removeView(m_imageView);
			}			
			m_adStatus = AdStatus.SUSPENDED;
			m_imageView.clearAnimation();
			// A zero-length fade held with fill-after sets the view fully transparent without a
			// visible animation.
			anim.setDuration(0);
			anim.setInterpolator(new LinearInterpolator());
			anim.setFillAfter(true);
			m_imageView.setEnabled(false);
			m_imageView.startAnimation(anim);							
		}		
	}
	
	private void resumeRotation() {
		if (m_sAdsPackageFilename != null && m_eventHandler != null) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					resumeRotationOnUIThread();
				}
			};	
			m_eventHandler.post(r);		
		}
	}

	/**
	 * Reverses suspendRotationOnUIThread, then runs update() in SUSPENDED state to load and show
	 * the next ad.
	 */
	private void resumeRotationOnUIThread() {
		if (m_imageView != null && m_adStatus == AdStatus.SUSPENDED) {
			AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
			anim.setDuration(0);
			anim.setInterpolator(new LinearInterpolator());
			anim.setFillAfter(true);
			m_imageView.setEnabled(true);
			m_imageView.startAnimation(anim);		

			update();
		}
	}	
	
	/**
	 * Advances one step per call: SUSPENDED queues a load and moves to WAIT_INBETWEEN;
	 * WAIT_INBETWEEN shows the image once it is loaded; TRANSITION_IN becomes DISPLAY; DISPLAY
	 * slides out; TRANSITION_OUT waits or goes idle.
	 */
	private void update() {
		boolean bSuccess;
		
		switch (m_adStatus) {
		case IDLE:
			/* nothing to do  */
			break;
		// Called when the slide-in animation ends; the display timer is started and the following
		// ad is preloaded while this one shows.
		case TRANSITION_IN:
			m_adStatus = AdStatus.DISPLAY;
			m_eventHandler.postDelayed(m_timerRunnable, (long) (m_fDisplayLength * 1000.0));
			bSuccess = getNextAd();
			// Cleared first so that, when no next ad is found, TRANSITION_OUT later goes to IDLE
			// instead of waiting.
			m_bLoadingBitmap = false;			

			if (bSuccess) {
            	final String sZipFilename = m_sAdsPackageFilename;
            	final String sBitmapFilename = m_adData[m_nNextAdIndex].sImageFilename;
            	final AdData nextAd = m_adData[m_nNextAdIndex];
            	m_bLoadingBitmap = true;
            	
            	m_loaderThread.postRunnable(new Runnable() {
    				@Override
    				public void run() {
    					Bitmap bitmap = bfgUtils.readBitmapFromZip(sZipFilename, sBitmapFilename);    		        
    					// Scales to the banner height keeping aspect ratio, multiplying before
    					// dividing; for example, 640x80 scaled to height 60 becomes 640*60/80 =
    					// 480 wide.
    					if (bitmap != null && bitmap.getHeight() != m_nRescaledHeight) {
    						bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * m_nRescaledHeight / bitmap.getHeight(), m_nRescaledHeight, true);
    					}

    					synchronized (bfgAds.this) {
    						m_nextBitmap = bitmap;
    						// An image that can't be read passes its ad over from now on.
    						if (bitmap == null) {
    							nextAd.bImageUnreadable = true;
    						}
    					}
    					onBitmapLoaded();
    				}    				
    			});
            }     	
			
			break;
		// Reached when the display timer fires.
		case DISPLAY:
			m_adStatus = AdStatus.TRANSITION_OUT;
			transitionOut(m_adPosition, m_fTransitionTime);
			break;
		// Reached when the slide-out animation ends; the view is detached before the gap between
		// ads.
		case TRANSITION_OUT:
			if (m_imageView != null) {
				((ViewGroup)m_imageView.getParent()).removeView(m_imageView);				
			}
			// With a load pending, the next ad shows after the gap timer fires or the load
			// completes, whichever update() finds with the bitmap ready.
			if (m_bLoadingBitmap) {
				m_adStatus = AdStatus.WAIT_INBETWEEN;
				m_eventHandler.postDelayed(m_timerRunnable, (long) (m_fTimeBetweenAds * 1000.0));
			} else {
				m_adStatus = AdStatus.IDLE;				
			}
			break;
		// Guarded by the lock the loader takes to store its bitmap, so the bitmap and the
		// unreadable flag are read as one pair.
		case WAIT_INBETWEEN:
			synchronized(this) {
				if (m_bLoadingBitmap && m_nextBitmap != null) {
					m_adStatus = AdStatus.TRANSITION_IN;
					m_nCurAdIndex = m_nNextAdIndex;
					transitionIn(m_nextBitmap, m_adPosition, m_fTransitionTime);
					m_nextBitmap = null;
					m_bLoadingBitmap = false;
				} else if (m_bLoadingBitmap && m_adData[m_nNextAdIndex].bImageUnreadable) {
					// The awaited image could not be read: as at a begin, another ad is chosen
					// and loaded, and with none left rotation stops.
					m_bLoadingBitmap = false;
					m_adStatus = AdStatus.IDLE;
					if (getNextAd()) {
						m_adStatus = AdStatus.SUSPENDED;
						update();
					}
				}
			}
			break;
		// If a load is already pending, no new ad is picked; the machine just waits for that one.
		case SUSPENDED:
			if (!m_bLoadingBitmap) {
				bSuccess = getNextAd();
				if (bSuccess) {
	            	final String sZipFilename = m_sAdsPackageFilename;
	            	final String sBitmapFilename = m_adData[m_nNextAdIndex].sImageFilename;
	            	final AdData nextAd = m_adData[m_nNextAdIndex];
	            	m_bLoadingBitmap = true;
	            	
	            	m_loaderThread.postRunnable(new Runnable() {
	    				@Override
	    				public void run() {
	    					Bitmap bitmap = bfgUtils.readBitmapFromZip(sZipFilename, sBitmapFilename);    		        
	    					if (bitmap != null && bitmap.getHeight() != m_nRescaledHeight) {
	    						bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * m_nRescaledHeight / bitmap.getHeight(), m_nRescaledHeight, true);
	    					}

	    					synchronized (bfgAds.this) {
	    						m_nextBitmap = bitmap;
	    						if (bitmap == null) {
	    							nextAd.bImageUnreadable = true;
	    						}
	    					}
	    					onBitmapLoaded();
	    				}    				
	    			});
	            	
	            	// update() is called again at once so an image that is already available can
	            	// be shown without waiting for another event.
	            	m_adStatus = AdStatus.WAIT_INBETWEEN;
	            	update();
	            }
			} else {
				m_adStatus = AdStatus.WAIT_INBETWEEN;
				update();
			}
			break;
		}
	}	

	/**
	 * Adds the view to the activity's content, centred horizontally at the top or bottom, and
	 * slides it in over fTransitionTime seconds; the animation's end calls update() through
	 * onAnimationEnd.
	 */
	private void transitionIn(Bitmap bitmap, Position position, double fTransitionTime) {
		if (m_imageView != null) {
			
			FrameLayout.LayoutParams params;
	
			if (position == Position.BOTTOM) {
				params = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT,
						Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
			} else {
				params = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT,
						Gravity.CENTER_HORIZONTAL | Gravity.TOP);
			}
			
			TranslateAnimation anim;
			
			if (position == Position.BOTTOM) {
				// Starts the image one bitmap height off its edge, below for BOTTOM and above for
				// TOP, and slides it to rest.
				anim = new TranslateAnimation(0, 0, bitmap.getHeight(), 0);
			} else {
				anim = new TranslateAnimation(0, 0, -bitmap.getHeight(), 0); 				
			}
			anim.setDuration((long) (fTransitionTime * 1000.0));
			anim.setInterpolator(new DecelerateInterpolator());
			anim.setAnimationListener(this);
			anim.setFillAfter(true);
			
			m_imageView.setImageBitmap(bitmap);
			bfgLib.getActivity().addContentView(m_imageView, params);
		    m_imageView.startAnimation(anim);				
		}
	}
		
	/**
	 * Slides the view off toward its anchored edge by its current height; fill-after keeps it
	 * hidden until TRANSITION_OUT detaches it.
	 */
	private void transitionOut(Position position, double fTransitionTime) {
		if (m_imageView != null) {
			
			TranslateAnimation anim;
			
			if (position == Position.BOTTOM) {
				anim = new TranslateAnimation(0, 0, 0, m_imageView.getHeight() );				
			} else {
				anim = new TranslateAnimation(0, 0, 0, -m_imageView.getHeight());
			}
			anim.setDuration((long) (fTransitionTime * 1000.0));
			anim.setInterpolator(new AccelerateInterpolator());
			anim.setAnimationListener(this);
			anim.setFillAfter(true);

		    m_imageView.startAnimation(anim);		
		}
	}
	
	/* methods supporting the OnTouchListener interface */

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the initial press acts, and not while suspended or when no ads were parsed.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (m_adStatus != AdStatus.SUSPENDED && m_adData != null && m_nAdCount > 0) {
				if (m_nCurAdIndex >= 0 && m_nCurAdIndex < m_nAdCount) {				
					// The tap is handled on the loader thread, so it waits behind any image load
					// already queued there.
					m_loaderThread.postRunnable(new Runnable() {
						@Override
						public void run() {
							try {
								HashMap<String, String> paramMap = new HashMap<String, String>();	
								
								if (m_adData[m_nCurAdIndex].sType.equals("rating")) {
									Log.v("bfgAd", "rating ad tapped");
									bfgReporting.reportEvent("rating_ad_tapped");									
									bfgRating.ratingAdTapped();
								} else if (m_adData[m_nCurAdIndex].sType.equals("newsletter")) {
									Log.v("bfgAd", "newsletter ad tapped");
									bfgReporting.reportEvent("newsletter_ad_tapped");									
									bfgSplash.newsletterAdTapped();
								} else {
									Log.v("bfgAds", "ad " + m_adData[m_nCurAdIndex].sAdIdentifier + " tapped");
									paramMap.put("identifier", m_adData[m_nCurAdIndex].sAdIdentifier);
									bfgReporting.reportEventWithParams("ad_tapped", paramMap);	
									
									// An ad with an empty action records the tap but opens
									// nothing.
									if (m_adData[m_nCurAdIndex].sAction.length() > 0) {
										Intent adIntent = new Intent(
												Intent.ACTION_VIEW,
												Uri.parse(m_adData[m_nCurAdIndex].sAction));
										bfgLib.getActivity().startActivity(adIntent);
									}
								}
							} catch (Exception e) {
								Log.v("bfgAds", "exception while responding to ad tap: " + e.toString());
							}
						}    				
					});
				}
			}
		}
		// The event is always consumed, including moves and releases.
		return true;
	}	

	/* methods supporting the AnimationListener interface */
	
	public void onAnimationStart(Animation animation) {}
	public void onAnimationRepeat(Animation animation) {}
	/**
	 * Fired by the slide-in and slide-out animations; the zero-length fades set no listener.
	 */
	public void onAnimationEnd(Animation animation) {
		if (m_adStatus != AdStatus.SUSPENDED) {
			update();
		}
	}

	/* timer callback */
	
	public void onTimerCompleted() {
		// Skipped while suspended; the timer is also cancelled when suspending.
		if (m_adStatus != AdStatus.SUSPENDED) {
			update();
		}
	}
	
	/* methods supporting the bitmap loading events from m_loaderThread */
	
	private void onBitmapLoaded() {
		// Called from the loader thread; the follow-up is posted to the Handler's thread because
		// update() touches views.
		if (m_eventHandler != null) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					onBitmapLoadedInUIThread();
				}
			};	
			m_eventHandler.post(r);		
		}
	}
	
	/**
	 * Loads that finish during DISPLAY are left for TRANSITION_OUT to pick up; only a load awaited
	 * in WAIT_INBETWEEN drives update().
	 */
	private void onBitmapLoadedInUIThread() {
		if (m_adStatus == AdStatus.WAIT_INBETWEEN) {
			update();
		}
	}
	
	/* private functions, classes, members */
	
	static String getNewAdsPackageFilename() {
		// Chooses the alternate file: bfgads1.zip if bfgads0.zip exists, otherwise bfgads0.zip,
		// both in app-internal storage.
		File fInternalDir = bfgLib.getAppContext().getFilesDir();
		
		if (new File(fInternalDir, "bfgads0.zip").exists()) {
			return new File(fInternalDir, "bfgads1.zip").getAbsolutePath();
		} else {
			return new File(fInternalDir, "bfgads0.zip").getAbsolutePath();
		}
	}
	
	/**
	 * Fills m_adData from the rules JSON; any missing required field aborts parsing and clears the
	 * package, disabling ads.
	 */
	private void parseAdsPackage() {
		String sSkuType = bfgSettings.getConfig("skutype");
		String sLanguage = bfgUtils.getDeviceLanguage();
		
		if (sSkuType == null) {
			sSkuType = "google";
		}
		
		if (m_sAdsPackageFilename == null || m_adsJSONObject == null) {
			return;
		}
		
		try {
			m_fDisplayLength = m_adsJSONObject.getDouble("display_length");
			m_fTimeBetweenAds = m_adsJSONObject.getDouble("time_between_ads");
			m_fTransitionTime = m_adsJSONObject.getDouble("transition_time");
			
			JSONObject adsArray = m_adsJSONObject.getJSONObject("ads");
			// One AdData per key of the ads object, in the order the iterator returns them; that
			// order sets the rotation order.
			m_nAdCount = adsArray.length();
			m_adData = new AdData[m_nAdCount];
			
			int i = 0;
			Iterator<String> keys = adsArray.keys();
			while (keys.hasNext()) {
				String sAdIdentifier = keys.next();

				JSONObject curAd = adsArray.getJSONObject(sAdIdentifier);
				
				JSONObject imageObj = curAd.getJSONObject("image");
				JSONObject actionObj = null;
				
				if (!curAd.isNull("action")) {
					actionObj = curAd.getJSONObject("action");
				}
					
				m_adData[i] = new AdData();
				
				m_adData[i].sAdIdentifier = sAdIdentifier;		
				m_adData[i].sType = curAd.getString("type");
				
				if (!curAd.isNull("gameid")) {
					m_adData[i].sGameId = curAd.getString("gameid");
				} else {
					m_adData[i].sGameId = "";			
				}
				 
				try {
					// A missing start date fails the whole parse, but an unparseable one becomes
					// the epoch, so the ad is always eligible.
					m_adData[i].startDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US).parse(curAd.getString("start_datetime"));
				} catch (ParseException e) {
					m_adData[i].startDate = new Date(0);					
				}
				
				// Uses the image for the device language, falling back to the English entry.
				if (!imageObj.isNull(sLanguage)) {
					m_adData[i].sImageFilename = imageObj.getString(sLanguage);
				} else {
					m_adData[i].sImageFilename = imageObj.getString("en");
				}
				
				// Picks the action URL for the configured SKU type, defaulting to google; an ad
				// without an action gets an empty string.
				if (actionObj != null) {
					m_adData[i].sAction = actionObj.getString(sSkuType);
				} else {
					m_adData[i].sAction = "";
				}
							
				i++;
			}
		} catch (Exception e) {
			Log.v("bfgAds", "error parsing ad package: " + e.toString());			

			// Clearing both makes setCurrentAdsPackage report the package as unusable.
			m_sAdsPackageFilename = null;
			m_adsJSONObject = null;
		}	
	}

	/**
	 * Searches forward from the current ad, wrapping round, for the first ad that is not already
	 * rated or subscribed, has no unreadable image and has a start date not in the future; it
	 * stops after one full lap.
	 */
	private boolean getNextAd() {
		/* this function sets m_nNextAdIndex and returns whether it was successful */
		
		boolean bFoundNext = false;				
		boolean bGameRated = false;
		boolean bSubscribed = false;
		String sRated = bfgSettings.getValue("rating_done");
		String sSubscribed = bfgSettings.getValue("newsletter_subscribed");
		Date currentDate = new Date();
		
		/* clamp the current time to 2011-11-01 00:00 UTC before comparing ad start dates */
		
		long nMinTime = 1320105600000L;
		
		// A device clock set before 2011-11-01 00:00 UTC counts as that date when start dates
		// are compared.
		if (currentDate.getTime() < nMinTime) {		
			currentDate.setTime(nMinTime);
		}
		
		if (sRated != null && sRated.equals("1")) {
			bGameRated = true;
		}
		
		if (sSubscribed != null && sSubscribed.equals("1")) {
			bSubscribed = true;
		}
		
		if (m_sAdsPackageFilename != null && m_adData != null && m_nAdCount > 0) {
			// Wraps to the start: with 3 ads and current index 2 the search begins at 0, and the
			// initial -1 also begins at 0.
			m_nNextAdIndex = m_nCurAdIndex + 1;
			if (m_nNextAdIndex < 0) {
				m_nNextAdIndex = 0;
			}
			if (m_nNextAdIndex >= m_nAdCount) {
				m_nNextAdIndex = 0;
			}
			
			int nStartingIndex = m_nNextAdIndex;
			
			while (!bFoundNext) {
				boolean bSkipAd = false;
				
				if (m_adData[m_nNextAdIndex].sType.equals("rating") && bGameRated) {
					bSkipAd = true;
				}
				
				if (m_adData[m_nNextAdIndex].sType.equals("newsletter") && bSubscribed) {
					bSkipAd = true;
				}
				
				if (m_adData[m_nNextAdIndex].bImageUnreadable) {
					bSkipAd = true;
				}
				
				// An ad is eligible when now equals or is after its start date and no skip rule
				// applied.
				if (!(currentDate.equals(m_adData[m_nNextAdIndex].startDate) || currentDate.after(m_adData[m_nNextAdIndex].startDate)) || 
					bSkipAd) {
					m_nNextAdIndex++;
					if (m_nNextAdIndex >= m_nAdCount) {
						m_nNextAdIndex = 0;
					}

					// Back at the first index tried means every ad was skipped, so false is
					// returned.
					if (m_nNextAdIndex == nStartingIndex) {
						break;
					}					
				} else {
					bFoundNext = true;
				}
			}
		}		
		
		return bFoundNext;		
	}	
	
	/**
	 * Checks for a new package only on Wi-Fi with a configured ads_url, and at most once per 24
	 * hours; the next-check time is saved before the download starts.
	 */
	private static void downloadAdsPackage() {
		if (bfgReachability.isWifiAvailable()) {
			String sAdsUrl = bfgSettings.getConfig("ads_url");
			if (sAdsUrl != null && sAdsUrl.length() > 0) {
				String sNextAdDownloadTime = bfgSettings.getValue("next_adsdownload_time");
				long nNextAdDownloadTime = -1;
				Date currentDate = new Date();
				
				if (sNextAdDownloadTime != null && sNextAdDownloadTime.length() > 0) {
					nNextAdDownloadTime = Long.valueOf(sNextAdDownloadTime);					
				}
				// A missing, empty or negative saved time means a check is due now.
				if (nNextAdDownloadTime < 0 || nNextAdDownloadTime <= currentDate.getTime()) {
					// Pushes the next check 86,400,000 ms, one day, ahead of now.
					long nCheckAgainTime = currentDate.getTime() + 1000 * 60 * 60 * 24;
					bfgSettings.setValue("next_adsdownload_time", Long.toString(nCheckAgainTime));
					
					if (!sAdsUrl.endsWith("/")) {
						sAdsUrl = sAdsUrl + "/";
					}
					// For example, a base of ads becomes ads/ plus the app's package name plus
					// /bfgads.zip.
					sAdsUrl = sAdsUrl + bfgLib.getActivity().getPackageName() + "/bfgads.zip";
						
					Log.v("bfgAds", "attempt downloading an updated ads package for " + bfgLib.getActivity().getPackageName());
					bfgUtils.beginDownload(sAdsUrl, getNewAdsPackageFilename(), false, "bfgAds");					
					
				} else {
					return;
				}				
			} else {
				return;
			}
		} else {
			Log.v("bfgAds", "wifi network not available, not checking for updates");
		}
	}
	
	/**
	 * States of the rotation cycle driven by update().
	 */
	private enum AdStatus {IDLE,
		                   TRANSITION_IN,
		                   DISPLAY,
		                   TRANSITION_OUT,
		                   WAIT_INBETWEEN,
		                   SUSPENDED
		};	
		
	/* private member variables */
	
	private static bfgAds m_Singleton = null;
	/**
	 * Whether the app wants ads shown; set by beginAds and endAds and read by the lifecycle hooks.
	 */
	private static boolean m_bShowingAds = false;
	/**
	 * Static, so the state, current index and position outlive the instance across stop() and
	 * start().
	 */
	private static AdStatus m_adStatus = AdStatus.IDLE;
	/**
	 * Index of the ad on screen; -1 makes the first search begin at index 0.
	 */
	private static int m_nCurAdIndex = -1;
	private static Position m_adPosition = Position.TOP;	
	
	private JSONObject m_adsJSONObject = null;
	private String m_sAdsPackageFilename = null;
	/**
	 * Timing values read from the rules JSON, in seconds.
	 */
	private double m_fDisplayLength = 0, m_fTimeBetweenAds = 0, m_fTransitionTime = 0;
	
	private int m_nAdCount = 0;
	private int m_nNextAdIndex = -1;
	private AdData m_adData[];
	
	private ImageView m_imageView = null;
	private Handler m_eventHandler = null;
	private Runnable m_timerRunnable = null;
	
	private LoaderThread m_loaderThread = null;

	/* stuff to deal with rescaling ads */

	private int m_nRescaledHeight = 0;
	
	/* stuff to deal with bitmap loading */
	
	private boolean m_bLoadingBitmap = false;
	/**
	 * Set by the loader thread and cleared on the Handler's thread, both under the instance lock
	 * in update().
	 */
	private Bitmap m_nextBitmap = null;
	
	/* AdData class */
	
	private class AdData {
		public String sAdIdentifier;
		public String sType;
		public String sGameId;
		public Date   startDate;
		public String sImageFilename;
		public String sAction;
		/**
		 * Set once an image fails to load; getNextAd then skips this ad for the rest of this
		 * package.
		 */
		public boolean bImageUnreadable;
	}
	
	/* LoaderThread class */	
	
	private class LoaderThread extends Thread {
		/**
		 * Once set, queued jobs are discarded unrun and the loop exits after the queue drains; a
		 * job already running still completes.
		 */
		private boolean m_bTerminate = false;
		/**
		 * Jobs run one at a time, in the order posted.
		 */
		private Queue<Runnable> m_WorkQueue = null;
		
		LoaderThread() {
			m_WorkQueue = new LinkedList<Runnable>();
		}

		/**
		 * Takes one job per pass under the lock, runs it outside the lock, and sleeps when the
		 * queue is empty until postRunnable or quit notifies.
		 */
		public void run() {
			while (true) {
				Runnable r = null;
				
				synchronized (this) {
					try {
						r = m_WorkQueue.remove();
					} catch (NoSuchElementException ex) {}
				}
				
				// A job removed after quit is dropped, not run.
				if (!m_bTerminate && r != null) {
					r.run();
				}
				
				if (r == null) {
					// Checked under the lock that postRunnable and quit notify under, so a job or
					// quit arriving after the queue was found empty is not missed.
					synchronized (this) {
						if (!m_bTerminate && m_WorkQueue.isEmpty()) {
							try {wait();} catch (InterruptedException e) {}
						}
					}
					if (m_bTerminate) {
						break;
					}
				}
			}
		}
		
		/**
		 * Wakes a waiting loop so it sees the flag and exits.
		 */
		public void quit() {
			synchronized (this) {
				m_bTerminate = true;
				notify();
			}
		}
		
		/**
		 * Adding and notifying under the same lock wakes the loop if it is waiting on an empty
		 * queue.
		 */
		public void postRunnable(Runnable r) {
			synchronized (this) {
				try {
					m_WorkQueue.add(r);	
					notify();
				} catch (Exception ex) {
				}
			}
		}
	}
}
