/*
 * Checks that tapping the newsletter ad with no network shows a "No connection" alert, opens
 * nothing, leaves the game unsubscribed and reports the failure exactly once. The tap is made on
 * its own thread, as the game would make it. Meanwhile the test drives the main looper until the
 * alert appears, presses its neutral button, and then joins that thread.
 */
package com.talnora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.telvator.bfglib.bfgReachability;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs with no network (src/test/offline/bin/java): the newsletter can't be mailed. */
public class NewsletterOfflineTest extends GameTestCase
{
	@Test
	public void newsletterOfflineAlertsAndDoesNotSubscribe() throws Exception
	{
		FOCALActivity activity = start();
		// The test's premise is that reachability reports no internet here; without it the tap
		// would take the mailing path instead.
		assertFalse(bfgReachability.isInternetReachable());

		Thread game = new Thread(() -> activity.bfgBridge.newsletterAdTapped());
		game.start();
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 0);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No connection", shadowOf(alert).getTitle());
		alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		// join waits at most five seconds and returns either way, so a thread still running at
		// that point does not itself fail the test.
		game.join(5000);

		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.bfgBridge.newsletterSubscribed());
		// Exactly one report is expected, so a second report of the same tap would fail here as
		// surely as none.
		assertEquals(1, countLogged("bfgReporting", "newsletter_no_connectivity"));
	}
}
