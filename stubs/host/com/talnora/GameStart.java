/*
 * The start: runs the game on Robolectric, playing the device where Robolectric does not. It
 * builds FOCALActivity, drives the renderer as the GL thread would, creates the services the game
 * starts, then pauses and stops it; the log goes to standard output.
 * Run: mvn -q test -Dtest=GameStart (kept out of the test suite by its name).
 */
package com.talnora;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GameStart
{
	@Test
	public void run() throws Exception
	{
		ShadowLog.stream = System.out;
		ActivityController<FOCALActivity> controller = Robolectric.buildActivity(FOCALActivity.class).setup();
		FOCALActivity activity = controller.get();

		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		activity.renderer.onSurfaceCreated(null, null);
		activity.renderer.onSurfaceChanged(null, metrics.widthPixels, metrics.heightPixels);
		for (int frame = 0; frame < 3 * 60; frame++)
		{
			activity.renderer.onDrawFrame(null);
			ShadowLooper.idleMainLooper(1000 / 60, TimeUnit.MILLISECONDS);
			startServices(activity);
		}
		Log.i("GameStart", EngineStandIn.runFrames + " frames run, " + EngineStandIn.builtFrames + " built");

		controller.pause().stop();
	}

	/** Android creates a started service and hands it its intent; Robolectric leaves that to us. */
	@SuppressWarnings("unchecked")
	public static void startServices(Activity activity) throws Exception
	{
		Intent intent;
		while ((intent = shadowOf(activity).getNextStartedService()) != null)
		{
			Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			Log.i("GameStart", "starting service " + service.getName());
			Robolectric.buildService(service, intent).create().startCommand(0, 1);
		}
	}
}
