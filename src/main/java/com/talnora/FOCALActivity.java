/*
 * Hosts the native game on Android. onCreate builds the FOCAL renderer, gives it storage paths and
 * multitouch support, creates the bridges, and shows a GLSurfaceView that drives the renderer.
 * Lifecycle calls are passed on in mirrored order: resume wakes the bridges, the GL view and the
 * engine and then registers the accelerometer, and pause undoes these steps in reverse. Touches,
 * keys and tilt go straight to static FOCAL methods, while dialogs come from per-id title and
 * message slots or from a one-off alert.
 */
package com.talnora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.talnora.sideload.GoogleDownloadBridge;

/**
 * The game's activity: creates the renderer, the bridges and the GL view, and hands lifecycle,
 * input and tilt on to them.
 */
public class FOCALActivity extends Activity implements SensorEventListener
{
	/**
	 * Runs once when the class loads, so the native library is bound before onCreate calls any
	 * FOCAL method; if the library can't be found, loading the class fails with
	 * UnsatisfiedLinkError.
	 */
	static
	{
		System.loadLibrary("FOCAL");
	}

	public static KeyguardManager keyguardManager;
	public static StoreBridge storeBridge;
	public static GoogleDownloadBridge googleDownloadBridge;
	public static String srcDir;

	/**
	 * Slots indexed by dialog id, so ids run 0 to 15; a slot that was never written gives a null
	 * title and message.
	 */
	public String dialogTitle[] = new String[16];
	public String dialogMessage[] = new String[16];

	public DataBridge dataBridge;
	public BFGBridge bfgBridge;
	public FacebookBridge facebookBridge;
	public PlayphoneBridge playphoneBridge;
	public GameCircleBridge gameCircleBridge;

	FOCAL renderer;
	GLSurfaceView glView;
	private SensorManager sensorManager;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i("FOCAL", "FOCALActivity onCreate");

		srcDir = getApplicationInfo().sourceDir;
		keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		if (Config.landscapeOnly)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// FOCAL.activity is set here, and the bridges below read it.
		renderer = new FOCAL(getAssets(), this);
		FOCAL.SetInternalStorageDirectory(getFilesDir().getAbsolutePath());
		FOCAL.SetExternalStorageDirectory(getExternalFilesDir(null).getAbsolutePath());
		FOCAL.SetMultitouch(getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH));

		// Can be null: the test build has no store bridge, and FOCALTest then expects
		// StartPurchase to return -1 and the store name to be None.
		storeBridge = Config.CreateStoreBridge();
		dataBridge = new DataBridge(getContentResolver());
		bfgBridge = new BFGBridge();
		facebookBridge = new FacebookBridge();
		playphoneBridge = new PlayphoneBridge();
		gameCircleBridge = new GameCircleBridge();
		googleDownloadBridge = new GoogleDownloadBridge();
		googleDownloadBridge.onCreate();

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		glView = new GLSurfaceView(this);
		// GLSurfaceView needs the client version before setRenderer, which starts its render
		// thread.
		glView.setEGLContextClientVersion(FOCAL.GetOpenGLVersion());
		glView.setRenderer(renderer);
		setContentView(glView);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		bfgBridge.onStart(this);
		googleDownloadBridge.onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		bfgBridge.onResume();
		// The GL view resumes before the engine, and FOCALTest shows JavaOnResume restarting the
		// frame clock so that time spent paused isn't caught up.
		glView.onResume();
		FOCAL.JavaOnResume();
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer != null)
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	protected void onPause()
	{
		// Reverse of onResume: tilt stops first so no reading reaches a paused engine, and super
		// runs last.
		sensorManager.unregisterListener(this);
		FOCAL.JavaOnPause();
		glView.onPause();
		bfgBridge.onPause();
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		googleDownloadBridge.onStop();
		bfgBridge.onStop();
		super.onStop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The action index names the pointer that went down or up; for a single-finger DOWN or UP
		// it is 0.
		int index = event.getActionIndex();
		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			FOCAL.TouchBeginF(event.getPointerId(index), event.getX(index), event.getY(index));
			break;
		case MotionEvent.ACTION_MOVE:
			// A MOVE reports every active pointer in one event and its action index carries no
			// meaning, so the position of each pointer is sent.
			for (int i = 0; i < event.getPointerCount(); i++)
				FOCAL.TouchMoveF(event.getPointerId(i), event.getX(i), event.getY(i));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		// A cancelled gesture is ended like a lift, so the engine doesn't keep a touch that will
		// never end.
		case MotionEvent.ACTION_CANCEL:
			FOCAL.TouchEndF(event.getPointerId(index), event.getX(index), event.getY(index));
			break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The engine answers non-zero for a key it handled; the rest go on to the system.
		if (FOCAL.KeyUpdate(keyCode, 1) != 0)
			return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (FOCAL.KeyUpdate(keyCode, 0) != 0)
			return true;
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// The three values are the accelerometer's x, y and z readings in m/s², passed on
		// unchanged.
		FOCAL.SetTilt(event.values[0], event.values[1], event.values[2]);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Built once per id; the OK button has no listener, so it only dismisses.
		return new AlertDialog.Builder(this)
			.setTitle(dialogTitle[id])
			.setMessage(dialogMessage[id])
			.setPositiveButton(android.R.string.ok, null)
			.create();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// The dialog is kept per id, so each showing takes the title and message set last.
		AlertDialog alert = (AlertDialog) dialog;
		alert.setTitle(dialogTitle[id]);
		alert.setMessage(dialogMessage[id]);
	}

	/**
	 * Shows a dialog whose one button runs the callback; may be called from any thread.
	 */
	public void notifyUserWithCallback(final String title, final String message, final Runnable callback)
	{
		// runOnUiThread runs the block at once when called on the UI thread and posts it from any
		// other thread.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Not cancelable, so back can't dismiss it and the callback runs only when OK is
				// pressed, on the UI thread.
				new AlertDialog.Builder(FOCALActivity.this)
					.setCancelable(false)
					.setTitle(title)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							callback.run();
						}
					})
					.show();
			}
		});
	}
}
