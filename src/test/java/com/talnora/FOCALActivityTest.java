/*
 * Robolectric tests of FOCALActivity and of the static FOCAL calls that reach back into it:
 * startup wiring and lifecycle, orientation lock, screen timeout, input forwarding, dialogs,
 * launched intents, the bridge log, the device id and diagnostics. Engine calls are checked as
 * exact lines logged under the engine tag, which engineLog gathers in order. Platform effects are
 * checked through Robolectric shadows of the application, activity, sensors and dialogs.
 */
package com.talnora;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.opengl.GLSurfaceView;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.ViewGroup;

import com.telvator.bfglib.bfgLib;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

public class FOCALActivityTest extends GameTestCase
{
	/**
	 * Collects messages logged under the engine tag, oldest first, so a test can look for one
	 * exact line with contains.
	 */
	static List<String> engineLog()
	{
		List<String> lines = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("engine"))
			lines.add(item.msg);
		return lines;
	}

	@Test
	public void startAndLifecycleReachTheBridgesAndTheEngine()
	{
		FOCALActivity activity = start();

		// start sets the statics from onCreate and the bfgLib activity; storeBridge stays null
		// because the test build has no store bridge.
		assertEquals(activity, FOCAL.activity);
		assertEquals(activity, bfgLib.getActivity());
		assertTrue(new File(FOCALActivity.srcDir).isFile());
		assertNotNull(FOCALActivity.keyguardManager);
		assertNull(FOCALActivity.storeBridge);
		assertNotNull(activity.facebookBridge);
		assertNotNull(activity.playphoneBridge);
		assertNotNull(activity.gameCircleBridge);
		assertEquals(activity.bfgBridge, FOCAL.GetBFGBridge());
		// Only the ending of the file name is checked, not its directory.
		assertTrue(FOCAL.GetGoogleDownloadBridge().getDownloadFilename(null).endsWith("/main.1.com.telvator.android.pwkzfull.obb"));
		// Landscape comes from Config.landscapeOnly in onCreate.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof GLSurfaceView);
		// bfgLib started: the bundled ads package is copied out, resume registered the receivers
		assertTrue(new File(activity.getFilesDir(), "bfgads0.zip").isFile());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));

		// Pausing is expected to log that the worker thread was joined and to unregister the
		// connectivity receiver that resume registered; stop is expected to reach the download
		// bridge's onStop.
		controller.pause();
		assertTrue(logged("FOCAL", "worker joined"));
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
		controller.stop();
		assertTrue(logged("FOCAL", "GoogleDownloadBridge onStop()"));
	}

	@Test
	public void orientationLocksToTheNearestLandscapeAndUnlockRestores()
	{
		FOCALActivity activity = start();
		// Starting from portrait makes the lock visible and lets unlock prove that it restores the
		// previous request.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		FOCAL.LockOrientation();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		FOCAL.UnlockOrientation();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

		// At rotation 270 the nearest landscape is the reversed one; the final unlock puts the
		// requested orientation back as it was before the lock.
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
		FOCAL.LockOrientation();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
		FOCAL.UnlockOrientation();
	}

	@Test
	public void screenTimeoutIsDisabledAndRestored() throws Exception
	{
		FOCALActivity activity = start();
		ContentResolver resolver = activity.getContentResolver();
		// A known 30000 ms timeout is stored first so the restore can be checked: disabling writes
		// -1, and enabling puts 30000 back.
		Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 30000);

		FOCAL.DisableScreenTimeout();
		assertEquals(-1, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT));
		FOCAL.EnableScreenTimeout();
		assertEquals(30000, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT));
	}

	@Test
	public void touchesKeysAndTiltReachTheEngine()
	{
		// The accelerometer is added before start so that onResume finds it and registers the
		// activity as its listener.
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.SENSOR_SERVICE);
		ShadowSensorManager shadowSensors = shadowOf(sensors);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowSensors.addSensor(accelerometer);
		FOCALActivity activity = start();

		// obtain takes down time, event time, action, x, y and meta state.
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5.7f, 7.2f, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 8f, 9f, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 8f, 9f, 0));
		// KeyUpdate is called with 1 on press and 0 on release; 21 is the value of
		// KEYCODE_DPAD_LEFT.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT)));
		shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {1f, 2f, 9.5f}).build());

		List<String> log = engineLog();
		// The engine log shows whole-number coordinates: 5.7 and 7.2 appear as 5 and 7.
		assertTrue(log.contains("TouchBegin 10 5 7"));
		assertTrue(log.contains("TouchMove 10 8 9"));
		assertTrue(log.contains("TouchEnd 10 8 9"));
		assertTrue(log.contains("KeyUpdate 21 1"));
		assertTrue(log.contains("KeyUpdate 21 0"));
		// Tilt values reach SetTilt unchanged, in x, y, z order.
		assertTrue(log.contains("SetTilt 1.0 2.0 9.5"));

		controller.pause();
		// onPause removes the sensor listener.
		assertFalse(shadowSensors.hasListener(activity));
	}

	@Test
	public void dialogsShowTheirLatestTextAndNotifyRunsItsCallback() throws Exception
	{
		FOCALActivity activity = start();

		// The dialog is checked without idle, while showDialogFromThread below needs its thread
		// joined and idle run so the work it posts takes effect.
		FOCAL.showDialogWithTitleMessage(3, "Saved", "Your game was saved.");
		ShadowAlertDialog shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Saved", shown.getTitle());
		assertEquals("Your game was saved.", shown.getMessage());

		Thread game = new Thread(() -> FOCAL.showDialogFromThread(4, "Loaded", "Your game was loaded."));
		game.start();
		game.join();
		idle();
		shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Loaded", shown.getTitle());
		assertEquals("Your game was loaded.", shown.getMessage());

		boolean[] ran = new boolean[1];
		// The alert is posted to the UI thread, so idle runs it; pressing OK then runs the
		// callback.
		activity.notifyUserWithCallback("Problem", "Something failed.", () -> ran[0] = true);
		idle();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Something failed.", shadowOf(notice).getMessage());
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(ran[0]);
	}

	@Test
	public void outsideAppsAreLaunched()
	{
		FOCALActivity activity = start();

		FOCAL.LaunchBrowser("http://example.com/help");
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.com/help", browser.getDataString());

		// The mail goes out as ACTION_SEND wrapped in a chooser; the HTML body is expected to
		// arrive with its tags stripped, so <b>Hi</b> becomes Hi.
		FOCAL.ComposeEmail("help@example.com", "Hello", "<b>Hi</b>");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"help@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Hi", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

		// The store intent carries the EAN as an extra under product_details_ean.
		FOCAL.LaunchBNStore("9781234567890");
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.bn.sdk.shop.details", store.getAction());
		assertEquals("9781234567890", store.getStringExtra("product_details_ean"));

		// with no browser on the device the launch is only logged
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// checkActivities(true) makes a startActivity that nothing resolves throw, which
		// LaunchBrowser is expected to catch.
		FOCAL.LaunchBrowser("http://example.com/help");
		assertTrue(logged("FOCAL", "Failed to launch http://example.com/help"));
	}

	@Test
	public void facebookPostAndLogoutReachTheBridge()
	{
		start();

		// The expected log line holds the title, caption, description and link, but not the
		// picture URL.
		FOCAL.FacebookPost("High score", "1200 points", "A new best", "http://example.com/game", "http://example.com/icon.png");
		FOCAL.FacebookLogout();
		assertTrue(logged("FacebookBridge", "post 'High score' / '1200 points' / 'A new best' link=http://example.com/game"));
		assertTrue(logged("FacebookBridge", "session ended"));
	}

	@Test
	public void deviceIdIsAndroidIdOrNotUnique()
	{
		start();
		// With no ANDROID_ID set, the id is not_unique; after one is stored, start runs again so
		// that the new value is read.
		assertEquals("not_unique", FOCAL.getID());

		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		start();
		assertEquals("9774d56d682e549c", FOCAL.getID());
	}

	@Test
	public void diagnosticsLogMemoryAndKillTheProcess()
	{
		start();

		// The memory line starts with MEMUSAGE u,t,f = and ends with the label; ForceKill is
		// expected to kill this process.
		FOCAL.ShowMemUsage("after level");
		assertTrue(logged("FOCAL", "MEMUSAGE u,t,f = "));
		assertTrue(logged("FOCAL", " after level"));
		FOCAL.ForceKill();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
