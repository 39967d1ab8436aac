package com.talnora;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the game as the program does, and ends it after each test, so that the library's static
 * state goes through stop as it would on a device.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestCase
{
	protected ActivityController<FOCALActivity> controller;

	protected FOCALActivity start()
	{
		// Closing an earlier controller first lets a test start the game twice, so the first
		// instance goes through stop before the second is built.
		if (controller != null)
			controller.close();
		controller = Robolectric.buildActivity(FOCALActivity.class).setup();
		return controller.get();
	}

	@After
	public void end()
	{
		if (controller != null)
			controller.close();
	}

	public static int countLogged(String tag, String text)
	{
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.msg.contains(text))
				count++;
		return count;
	}

	public static boolean logged(String tag, String text)
	{
		return countLogged(tag, text) > 0;
	}

	/** Runs what is due on the main looper. */
	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper, advancing the clock by the given step, until the condition holds;
	 * other threads (downloads, the ads loader) get real time to work meanwhile.
	 */
	public static void until(BooleanSupplier condition, long stepMillis) throws InterruptedException
	{
		// At most 1000 rounds. With step 0 only due tasks run, and the 10 ms sleeps bound the wait
		// near 10 s; otherwise the clock also moves 1000 × step.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
		{
			ShadowLooper.idleMainLooper(stepMillis, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
		// Checked once more, so a condition met in the last round still passes.
		if (!condition.getAsBoolean())
			throw new AssertionError("condition not reached");
	}
}
