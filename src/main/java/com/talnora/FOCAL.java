/*
 * Connects an Android GL surface and audio output to a native engine. The GLSurfaceView drives
 * onSurfaceCreated, onSurfaceChanged and onDrawFrame, which call native Init, Resize, RunFrame and
 * BuildFrame, with simulation ticks paced at 60 per second. The constructor stores the asset
 * manager and activity in static fields that most helpers read, so it must run before any asset,
 * dialog, orientation or bridge helper is used. Audio runs on its own thread that pulls
 * 1/60-second stereo blocks from native code into an AudioTrack. The draw loop starts that thread
 * once the keyguard is off, and JavaOnPause stops it.
 */
package com.talnora;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Debug;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.text.Html;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.talnora.sideload.GoogleDownloadBridge;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Nearly all state is static, so constructing a second instance replaces the shared asset manager
 * and activity for every static helper.
 */
public class FOCAL implements GLSurfaceView.Renderer, AudioTrack.OnPlaybackPositionUpdateListener
{
	/**
	 * Init must run only once per process, but onSurfaceCreated fires again each time the GL
	 * context is recreated, so this flag guards it.
	 */
	public static boolean started = false;
	private static AssetManager assetManager;
	public static FOCALActivity activity;

	// Get current language setting
	public static int GetLanguage()
	{
		String lang = Locale.getDefault().getLanguage();
		Log.i("FOCAL", "Language is " + lang);

		// Only the language part of the locale is compared, so regional variants map to the same
		// code: fr_CA gives 2. Any language not listed gives 0.
		if(lang.equals(Locale.ENGLISH.getLanguage()))
			return 1;
		else if(lang.equals(Locale.FRENCH.getLanguage()))
			return 2;
		else if(lang.equals(Locale.ITALIAN.getLanguage()))
			return 3;
		else if(lang.equals(Locale.GERMAN.getLanguage()))
			return 4;
		else if(lang.equals(new Locale ("es","","").getLanguage()))
			return 5;
		else if(lang.equals(new Locale ("pt","","").getLanguage()))
			return 6;
		else if(lang.equals(new Locale ("sv","","").getLanguage()))
			return 7;
		else if(lang.equals(new Locale ("nl","","").getLanguage()))
			return 8;
		else if(lang.equals(new Locale ("ru","","").getLanguage()))
			return 9;
		else if(lang.equals(Locale.JAPANESE.getLanguage()))
			return 10;

		return 0;
	}

	public static String GetISO639Language()
	{
		return Locale.getDefault().getLanguage();
	}


	private static native void Init(AssetManager a);
	private static native void Resize(int w, int h);
	private static native void RunFrame();
	public static native void onResume();
	public static native void onPause();
	public static native int KeyUpdate(int keycode, int dnf);
	public static native void SetTilt(float accx, float accy, float accz);
	private static native void StreamGenerateAudioStereo(short[] buf, int kw);
	public static native int GetOpenGLVersion();
	public static native void SetExternalStorageDirectory(String dir);
	public static native void SetInternalStorageDirectory(String dir);
	public static native void SetMultitouch(boolean enabled);
	public static native String StringTableLookup(String key);
	public static native int GetNumPackagesOwned();
	public static native String [] GetNonBundledPackageList();
	public static native int NotifyPurchase(String productid, int state);
	public static native void NotifyPrice(String productid, String price);
	private static native int BuildFrame();
	private static native void DeleteOpenglResources();
	private static native void TexturesLost();
	private static native int GetImageCount();
	private static native int GetImageMemoryUsage();
	private static native int GetTextureCount();
	public static native void MuteMusic(boolean state);
	private static native void JoinWorker();
	private static native void Worker();

	private static AudioTrack audioStream;
	private static Thread audioThread;
	/**
	 * Volatile so that when AudioStop writes false, the audio thread sees it at the top of its
	 * next loop and exits.
	 */
	private static volatile boolean audioRun;
	private static int audioSampleRate;
	private static float audioGain = 1.0f;

	public static void LaunchBNStore(String ean)
	{
		Log.i("FOCAL","Launch B&N product details ean=" + ean);
		Intent intent = new Intent();
		intent.setAction("com.bn.sdk.shop.details");
		intent.putExtra("product_details_ean",ean);
		activity.startActivity(intent);
	}

	public static void AudioCreate(int sampleRate)
	{   
		// Only records the rate. The track itself is built later by AudioStart, which reads this
		// field.
		FOCAL.sampleRate = sampleRate;
	}   

	private static int sampleRate;
	public void AudioStart()
	{
		// Tears down any existing track and thread first, so a repeated start never leaves two
		// threads writing.
		AudioStop();

		Log.i("FOCAL", "native sample rate = " + Integer.toString(AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC)));
		Log.i("FOCAL", "min buffer size = " + Integer.toString(AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)));
		Log.i("FOCAL", "min volume = " + Float.toString(AudioTrack.getMinVolume()));
		Log.i("FOCAL", "max volume = " + Float.toString(AudioTrack.getMaxVolume()));

		int minbufsiz = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		// Sizes the buffer for two ticks. At 44100 Hz, 44100/60 = 735 frames, times 4 bytes per
		// 16-bit stereo frame gives 2940, doubled to 5880 bytes. It is then raised to the platform
		// minimum if that is larger.
		int bufsiz = (sampleRate / 60) * 4 * 2;	// 2 sample sets per tic, times 16 bits x stereo
		bufsiz = Math.max(bufsiz, minbufsiz);
		Log.i("FOCAL", "Audio buffer size = " + Integer.toString(bufsiz));

		audioSampleRate = sampleRate;
		try
			{
			audioStream = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
					   AudioFormat.CHANNEL_OUT_STEREO,
					   AudioFormat.ENCODING_PCM_16BIT,
					   bufsiz, AudioTrack.MODE_STREAM);
		
			Log.i("FOCAL", "audiostate=" + Integer.toString(audioStream.getState()));

			// On failure audioStream stays null, so onDrawFrame's null check calls AudioStart
			// again on the next unlocked frame.
			if(audioStream.getState() != AudioTrack.STATE_INITIALIZED)
			{
				Log.e("FOCAL", "Unable to initialize audio track");
				audioStream = null;
				return;
			}
			audioStream.play();
			audioThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Each pass renders one tic of numsamp frames into an interleaved left/right
					// buffer of numsamp*2 shorts. A stream-mode write blocks while the track's
					// buffer is full, which paces the loop to playback.
					int numsamp = audioSampleRate / 60;
					short i16buf[] = new short[numsamp * 2];
					while(audioRun)
					{
						// The gain is reapplied on every pass so that changes from AudioSetVolume
						// reach the track from this thread.
						audioStream.setStereoVolume(audioGain, audioGain);
						StreamGenerateAudioStereo(i16buf, numsamp);
						audioStream.write(i16buf, 0, numsamp * 2);
					}
				}
					
			});

			// The flag is set before start so the new thread's first loop check does not see false
			// and exit at once.
			audioRun = true;
			audioThread.setPriority(Thread.MAX_PRIORITY);
			audioThread.start();
			}
		catch (IllegalArgumentException ex)
		{
			Log.e("FOCAL", "No audio stream.");
		}
	}

	public static void AudioStop()
	{
		// join waits until the thread finishes its current write before stop and release. The
		// thread never touches a released track. If the join is interrupted, teardown continues
		// anyway.
		if(audioStream != null)
		{
			audioRun = false;
			try
			{
				audioThread.join();
			}
			catch (InterruptedException e)
			{
				Log.e("FOCAL", "Could not join audio thread");
			}
			audioStream.stop();
			audioStream.release();
			audioStream = null;
			audioThread = null;
		}

	}

	private int samplesPerUpdate;

	@Override
	public void onMarkerReached(AudioTrack track)
	{
	}
	@Override
	public void onPeriodicNotification(AudioTrack track)
	{
		Log.i("FOCAL","periodic...");
		short i16buf[] = new short[samplesPerUpdate * 2];
		track.setStereoVolume(audioGain, audioGain);
		StreamGenerateAudioStereo(i16buf, samplesPerUpdate);
		track.write(i16buf, 0, samplesPerUpdate * 2);
	}

	public static void AudioSetVolume(float gain)
	{
		// Kept for the audio thread, which sets it on the track every tic.
		audioGain = gain;
		if(audioStream != null)
			audioStream.setStereoVolume(gain, gain);
	}

	// Called when the GL surface is created
	@Override
	public void onSurfaceCreated(GL10 agl, EGLConfig config)
	{
		Log.i("FOCAL", "On SurfaceCreated");
		// A new surface means a new GL context, so native code is told its textures are gone
		// before the one-time Init check.
		TexturesLost();
		if (!started)
		{
			started = true;
			Init(assetManager);
		}
	}

	public FOCAL(AssetManager manager, FOCALActivity mainActivity)
	{
		assetManager = manager;
		activity = mainActivity;
	}

	// Called subsequently if the surface size changes (e.g. orientation change).
	@Override
	public void onSurfaceChanged(GL10 agl, int width, int height)
	{
		Log.i("FOCAL", "On SurfaceChanged");
		Resize(width, height);
	}

	/**
	 * tbase starts the current FPS window, tcnt counts ticks in it, and drawcnt counts BuildFrame
	 * calls. realBase and frameCount drive tick pacing. tprev is read only by the first-frame
	 * check.
	 */
	private static long tbase = 0;
	private static int tcnt = 0;
	private static int drawcnt = 0;
	private static long tprev = 0;
	private static long realBase = 0;
	private static long frameCount = 0;

	// Called to render
	@Override
	public void onDrawFrame(GL10 agl)
	{
		long now = System.currentTimeMillis();

		// Initialization
		if(tprev == 0)
		{
			tprev = now;
			tbase = now;
			realBase = now;
		}

		int numRunFramesThisCall = 0;
		if(Config.controlFPS)
		{
			while (true)
			{
				// Virtual time is frameCount*1000/60 ms, and ticks run until it catches real time.
				// With realTime 100 and frameCount 3, virtual times 50, 66 and 83 each trigger a
				// tick; at 100 the loop stops after 3 ticks. The numRunFramesThisCall <= 0 test
				// forces at least one tick even when virtual time is ahead.
				long realTime = System.currentTimeMillis() - realBase;
				long virtTime = frameCount * 1000 / 60;
				if (virtTime < realTime || numRunFramesThisCall <= 0)
				{
					// At most four ticks run per draw. Any remaining lag is skipped by advancing
					// frameCount: 500 ms of lag gives 500*60/1000 = 30 frames dropped rather than
					// run.
					if(numRunFramesThisCall == 4)
					{
						long frameDelta = (realTime - virtTime) * 60 / 1000;
						frameCount += frameDelta;
						break;
					}
					RunFrame();
					tcnt++;
					frameCount++;
					numRunFramesThisCall++;
				}
				else
					break;
			}
		}
		else
		{
			RunFrame();
			tcnt++;
			numRunFramesThisCall++;
		}
		if(numRunFramesThisCall > 0)
		{
			// Building follows the ticks so the drawn frame shows the latest simulation state.
			BuildFrame();
			drawcnt++;
		}

		if(tcnt >= 60)
		{
			if(Config.logFPS)
			{
				// 60 ticks divided by elapsed seconds. For example, 60 ticks in 1200 ms gives
				// 60000/1200 = 50.
				float fps = 60000.0f / (now - tbase);
				Log.i("FOCAL", "fps=" + Float.toString(fps) + " " + Integer.toString(drawcnt) + " draws");
			}
			// Subtracting 60 instead of resetting keeps any extra ticks from this call counted in
			// the next window.
			tcnt -= 60;
			drawcnt = 0;
			tbase = now;

			if(Config.logHeap)
				Log.i("FOCAL", "Heap: " + Long.toString(Debug.getNativeHeapAllocatedSize()) + " img:" + Integer.toString(GetImageCount())
					+ " tex:" + Integer.toString(GetTextureCount()) + " imem: " + Integer.toString(GetImageMemoryUsage()));

		}

		// Don't start audio if screen locked, but do start it on the first frame on which the screen is unlocked.
		if(FOCALActivity.keyguardManager != null && audioStream == null && !FOCALActivity.keyguardManager.inKeyguardRestrictedInputMode())
		{
	        	// Music activity is sampled before this app's track starts, so MuteMusic learns
	        	// whether other audio was already playing.
	        	AudioManager audioManager = (AudioManager)activity.getBaseContext().getSystemService(Context.AUDIO_SERVICE);
        		boolean music_playing_before_app_start = audioManager.isMusicActive();
			MuteMusic(music_playing_before_app_start);
			AudioStart();
		}

		tprev = System.currentTimeMillis();
	}

	public static void JavaOnPause()
	{
		// Order matters: the native side pauses and the worker is joined before audio is stopped,
		// touches are cancelled and GL resources are deleted.
		FOCAL.onPause();
		Log.i("FOCAL", "join worker");
		JoinWorker();
		Log.i("FOCAL", "worker joined");
		FOCAL.AudioStop();
		TouchCancelAll();
		DeleteOpenglResources();
	}

	public static void JavaOnResume()
	{
		// Resetting the pacing base means time spent paused is not treated as lag to catch up with
		// extra ticks.
		realBase = System.currentTimeMillis();
		frameCount = 0;
		FOCAL.onResume();
	}

	public static Bitmap LoadBitmap(String name)
	{
		Bitmap bitmapOrg = null;
		try
		{
			// Unlike AssetExists and AssetLoadByteBuffer, this lowercases the name first. Any
			// IOException leaves the result null.
			InputStream imstr = assetManager.open(name.toLowerCase());
			bitmapOrg = BitmapFactory.decodeStream(imstr);
			imstr.close();
		}
		catch (IOException e)
		{
		}
		return bitmapOrg;
	}

	public static boolean AssetExists(String name)
	{
		InputStream imstr;
		boolean result;
		try
		{
			imstr = assetManager.open(name);
			imstr.close();
			result = true;
		}
		catch (IOException e)
		{
			result = false;
		}
		return result;
	}

	public static ByteBuffer AssetLoadByteBuffer(String name)
	{
		ByteBuffer bb;
		try
		{
			InputStream imstr = assetManager.open(name);
			// available() is taken as the whole asset size, and a direct buffer of that size is
			// filled and rewound to position 0 for the caller.
			int size = imstr.available();
			bb = ByteBuffer.allocateDirect(size);
			byte b[] = new byte[size];
			imstr.read(b);
			imstr.close();
			bb.put(b);
			bb.rewind();
		}
		catch (IOException e)
		{
			bb = null;
		}

		return bb;
	}

	public static ByteBuffer AssetMap(String name)
	{
		ByteBuffer bb;

		// can't mmap a compressed asset
		try
		{
			// openFd throws FileNotFoundException for compressed assets. That is an IOException,
			// so such assets give null here.
			AssetFileDescriptor ad = assetManager.openFd(name);
			FileInputStream fis = ad.createInputStream();
			FileChannel fc = fis.getChannel();
			bb = fc.map(FileChannel.MapMode.READ_ONLY, ad.getStartOffset(), ad.getLength());
			// The mapping stays valid once the stream and its descriptor are closed.
			fis.close();
		}
		catch (IOException e)
		{
			Log.w("FOCAL", "AssetMap(" + name + ") failed");
			bb = null;
		}

		return bb;
	}

	public static boolean orientationLocked = false;
	public static boolean screenTimeoutDisabled = false;
	public static int orientationOriginal;
	public static int screenTimeoutOriginal;

	public static void LockOrientation()
	{
		if(!orientationLocked)
		{
			// The requested orientation is saved so UnlockOrientation can restore it. The locked
			// flag keeps repeated calls from overwriting the first saved value.
			orientationOriginal = activity.getRequestedOrientation();
			WindowManager winman = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
			int so = winman.getDefaultDisplay().getRotation();

			int newOrient;
			
			// Rotations 0 and 90 lock to landscape, and 180 and 270 to reverse landscape. An
			// unexpected value is logged and falls through to landscape.
			switch(so)
			{
			default:
				Log.i("FOCAL", "orientation " + Integer.toString(so) + " unexpected; locking to landscape");
			case Surface.ROTATION_0:
			case Surface.ROTATION_90:
				newOrient = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_180:
			case Surface.ROTATION_270:
				newOrient = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			}
			activity.setRequestedOrientation(newOrient);
			orientationLocked = true;
		}
	}

	public static void UnlockOrientation()
	{
		if(orientationLocked)
		{
			activity.setRequestedOrientation(orientationOriginal);
			orientationLocked = false;
		}
	}

	public static void DisableScreenTimeout()
	{
		if(!screenTimeoutDisabled)
		{
			try
			{
				// The original timeout is saved before -1 is written. If the setting is missing,
				// the flag stays false, so EnableScreenTimeout does nothing later.
				screenTimeoutOriginal = Settings.System.getInt(activity.getContentResolver(),
					Settings.System.SCREEN_OFF_TIMEOUT);
				Settings.System.putInt(activity.getContentResolver(),
					Settings.System.SCREEN_OFF_TIMEOUT, -1);
				screenTimeoutDisabled = true;
			}
			catch (SettingNotFoundException e)
			{
			}
		}    
	}

	public static void EnableScreenTimeout()
	{
		if(screenTimeoutDisabled)
		{
			Settings.System.putInt(activity.getContentResolver(),
				Settings.System.SCREEN_OFF_TIMEOUT, screenTimeoutOriginal);
			screenTimeoutDisabled = false;
		}
	}

	public static void StartWorkerThread()
	{
		// No reference to this thread is kept, so no Java code joins it.
		Thread t = new Thread(new Runnable(){
			@Override
			public void run() {
				FOCAL.Worker();
			}
			
		});
		t.start();
	}

	private static native void TouchBegin(int id, int x, int y);
	private static native void TouchMove(int id, int x, int y);
	private static native void TouchEnd(int id, int x, int y);
	private static native void TouchCancelAll();
	public static void TouchBeginF(int id, float x, float y)
	{
		// Pointer ids are shifted by 10 before reaching native code, so pointer 0 becomes 10. The
		// int casts truncate toward zero: 12.9 becomes 12.
		TouchBegin(id + 10, (int)x, (int)y);
	}
	public static void TouchMoveF(int id, float x, float y)
	{
		TouchMove(id + 10, (int)x, (int)y);
	}
	public static void TouchEndF(int id, float x, float y)
	{
		TouchEnd(id + 10, (int)x, (int)y);
	}

	//////////
	// Dialog

	public static void showDialogWithTitleMessage(int dialogid, String title, String message)
	{
		// Title and message are stored in the activity's arrays at dialogid before showDialog is
		// called. This runs against the activity directly, so off-UI-thread callers should use
		// showDialogFromThread.
		activity.dialogTitle[dialogid] = title;
		activity.dialogMessage[dialogid] = message;
		activity.showDialog(dialogid);
	}

	/**
	 * Posts the work to the UI thread and returns at once, without waiting for the dialog to
	 * appear.
	 */
	public static void showDialogFromThread(final int dialogid, final String title, final String message)
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				showDialogWithTitleMessage(dialogid, title, message);
			}
		});
	}

	public static void showDialogFromThread(final int dialogid)
	{ 
		activity.runOnUiThread(new Runnable()
		{   
			@Override
			public void run()
			{
				activity.showDialog(dialogid);
			}
		});
	}

	public static boolean market_supported = true;

	public static void StartStore() {
		if (FOCALActivity.storeBridge != null) {
			FOCALActivity.storeBridge.StartStore();
		}
	}

	/**
	 * Returns -1 when the store bridge is missing, when it rejects the request with a nonzero
	 * result, or when there is no market and purchases without one are not allowed; that last case
	 * also shows dialog 2. All other paths return 0.
	 */
	public static int StartPurchase(String productId)
	{
		if (market_supported)
		{
			Log.i("FOCAL", "Sending request for '" + productId + "'");
			if (FOCALActivity.storeBridge != null) {
				if (FOCALActivity.storeBridge.StartPurchaseRequest(productId) != 0){
					return -1;
				}
			} else {
				return -1;
			}
		} else {
			if (!Config.allowPurchaseWithoutMarket)
			{
				showDialogFromThread(2);
				return -1;
			}
		}
		
		return 0;
	}
	
	public static void StartRestorePurchases(){
		if(market_supported) {
			if (FOCALActivity.storeBridge != null) {
				FOCALActivity.storeBridge.StartupRestoreTransactions();
			}
		}
	}

	public static String GetStoreName() {
		// Reports "None" whenever the market is unsupported or no store bridge exists.
		if (market_supported && FOCALActivity.storeBridge != null) {
			return FOCALActivity.storeBridge.GetStoreName();
		}
		return "None";
	}

	public static String StringTableLookupSub(String key, String replace)
	{
		String template = StringTableLookup(key);
    	return FOCAL.replaceAll(template, "%s", replace);
	}

	/**
	 * Replaces literal text, not a regular expression. Scanning resumes after each inserted
	 * replacement, so "a%sb%s" with "x" gives "axbx", and a replacement containing the pattern is
	 * never rescanned.
	 */
	static String replaceAll(String source, String pattern, String replacement)
	{
		int index = 0;
		StringBuffer result = new StringBuffer();

		while(true)
		{
			int newindex = source.indexOf(pattern, index);
			if (newindex < 0) 
			{
				result.append(source.substring(index)); //no pattern after offset
				break;
			}
			result.append(source.substring(index, newindex)); //append chars up to newindex
			result.append(replacement);
			index = newindex + pattern.length();
		}

		return result.toString();
	}

	/**
	 * The pattern always prints three decimals, so 1572864 bytes passed through meg gives 1.500.
	 */
	private static DecimalFormat fmt = new DecimalFormat ("###.000");

	private static String meg(long q) {
		double d = q / (1024.0 * 1024.0);
		return fmt.format(d); 
	}

	public static void ShowMemUsage(String tag) {
		long totalSize = Debug.getNativeHeapSize();
		long usedSize = Debug.getNativeHeapAllocatedSize();
		long freeSize = Debug.getNativeHeapFreeSize();

    	Log.i("FOCAL", "MEMUSAGE u,t,f = " + meg(usedSize) + " " + meg(totalSize) + " " + meg(freeSize) + " " + tag);
	}

	public static void ForceKill()
	{	
		Log.i("FOCAL", "Exit Process");
		// Ends this process immediately, without running any further activity lifecycle callbacks.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public static void LaunchBrowser(String url) 
	{
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {
			activity.startActivity(browserIntent);
		} catch (ActivityNotFoundException ex) {
			Log.e("FOCAL", "Failed to launch " + url);
		}
	}

	public static void ComposeEmail(String to, String subject, String html_body)
	{
		// Each extra is added only when its argument is non-null. The HTML body is converted to
		// styled text by Html.fromHtml, and a chooser lets the user pick the sending app.
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/rfc822");
		
		if (to != null)
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });

		if (subject != null)
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

		if (html_body != null) {
			emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(html_body));
		}

		activity.startActivity(Intent.createChooser(emailIntent, "Send email"));
	}

	public static void FacebookPost(String name, String caption, String description, String link, String iconurl)
	{
		// Assumes the activity's bridge is set; these forwarders do no null check of their own,
		// unlike the store helpers.
		activity.facebookBridge.Post(name, caption, description, link, iconurl);
	}
	
	public static void FacebookLogout()
	{
		activity.facebookBridge.Logout();
	}

	public static String getID()
	{	
		return activity.dataBridge.getID();
	}

	public static BFGBridge GetBFGBridge()
	{	
		return activity.bfgBridge;
	}

	/**
	 * Reads an entry from the package file at FOCALActivity.srcDir; returns null when the file or
	 * the entry cannot be read.
	 */
	public static byte[] GetByteBuffer(String which)
	{
		byte buf[] = null;
		// Try-with-resources closes the zip file on every path, including the not-found throw.
		try (ZipFile zf = new ZipFile(FOCALActivity.srcDir))
		{
			ZipEntry ze = zf.getEntry(which);
			if (ze == null)
				throw new FileNotFoundException(which);
			// The array is sized from the entry's recorded uncompressed size. A single read may
			// return fewer bytes, so the loop keeps reading until the buffer is full.
			int len = (int) ze.getSize();
			buf = new byte[len];

			InputStream imstr = zf.getInputStream(ze);
			int kr = 0;
			while(kr < buf.length)
				kr += imstr.read(buf, kr, (buf.length - kr));
			imstr.close();
		}
		catch (IOException e)
		{
			buf = null;
		}

		return buf;
	}

	
	public static GoogleDownloadBridge GetGoogleDownloadBridge()
	{	
		// Read from a static field of the activity class, whereas the neighbouring getters read
		// per-instance fields of the stored activity.
		return FOCALActivity.googleDownloadBridge;
	}

	public static PlayphoneBridge GetPlayphoneBridge()
	{	
		return activity.playphoneBridge;
	}
	
	public static GameCircleBridge GetGameCircleBridge()
	{	
		return activity.gameCircleBridge;
	}
}
