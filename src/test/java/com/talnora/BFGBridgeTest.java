/*
 * Robolectric tests that drive BFGBridge and the bfglib classes through an activity from
 * GameTestCase's start. Effects are read back from the log with logged and countLogged, from
 * shadows of started intents and alert dialogs, and from static bfglib state. Before each check,
 * idle runs the work that was posted to the UI thread. Popups that block their caller are opened
 * on a separate thread and polled for with until.
 */
package com.talnora;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgUtils;
import com.telvator.bfglib.udidTracker;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

public class BFGBridgeTest extends GameTestCase
{
	@Test
	public void reportsCarryTheirKeyValuePairs()
	{
		BFGBridge bridge = start().bfgBridge;

		// Pairs are flattened into the array; bfgReporting logs the name, a space and the map, and
		// because HashMap order is not fixed, each pair is checked on its own rather than as
		// {level=3, score=1200}.
		bridge.report("level_done", new String[] {"level", "3", "score", "1200"});
		assertTrue(logged("bfgReporting", "level_done {"));
		assertTrue(logged("bfgReporting", "level=3"));
		assertTrue(logged("bfgReporting", "score=1200"));
		bridge.report("game_started", new String[0]);
		assertTrue(logged("bfgReporting", "game_started"));
		try
		{
			// One key with no value: the test expects ArrayIndexOutOfBoundsException, not a
			// silently dropped key.
			bridge.report("broken", new String[] {"level"});
			throw new AssertionError("an odd count has no value for its last key");
		}
		catch (ArrayIndexOutOfBoundsException expected)
		{
		}
	}

	@Test
	public void ratingOpensTheStorePageAndSignificantEventsAskOnce()
	{
		FOCALActivity activity = start();
		BFGBridge bridge = activity.bfgBridge;

		// bfgRating counts from 1 and asks only when the count equals 5, so six events ask exactly
		// once; the ask is posted to the UI thread, hence idle before the check.
		for (int i = 0; i < 6; i++)
			bridge.userDidSignificantEvent();
		idle();
		assertEquals(1, countLogged("engine", "requestRatingPleaScreen"));

		// Opens the package's store page through ACTION_VIEW and sets rating_done to 1.
		bridge.rateGameImmediately();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.telvator.android.pwkzfull", store.getDataString());
		assertEquals("1", bfgSettings.getValue("rating_done"));
	}

	@Test
	public void ratedGameIsNotAskedAgain()
	{
		BFGBridge bridge = start().bfgBridge;
		// With rating_done already 1, reaching the fifth event does not ask.
		bfgSettings.setValue("rating_done", "1");
		for (int i = 0; i < 6; i++)
			bridge.userDidSignificantEvent();
		idle();
		assertFalse(logged("engine", "requestRatingPleaScreen"));
	}

	@Test
	public void newsletterOnlineOpensTheMailChooser()
	{
		FOCALActivity activity = start();
		assertTrue("this machine has a network", bfgReachability.isInternetReachable());
		assertFalse(activity.bfgBridge.newsletterSubscribed());

		activity.bfgBridge.newsletterAdTapped();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The chooser wraps the mail intent as EXTRA_INTENT; the body carries the package name and
		// the stored UDID, which getUDID creates once and then returns unchanged.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] {"newsletter@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Sign me up for the newsletter", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		assertTrue(body.contains("com.telvator.android.pwkzfull"));
		assertTrue(body.contains(udidTracker.getUDID()));
		assertTrue(activity.bfgBridge.newsletterSubscribed());
	}

	@Test
	public void downloadPromptAnswersMinusOneThenOneAfterOkAndCancelFinishes()
	{
		FOCALActivity activity = start();
		BFGBridge bridge = activity.bfgBridge;

		// Returns -1 while the prompt is up and unanswered; after OK, the same bridge answers 1.
		assertEquals(-1, bridge.askDownloadOK("Download", "The game data is 50 MB.", "OK", "Cancel"));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The game data is 50 MB.", shadowOf(prompt).getMessage());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, bridge.askDownloadOK("Download", "The game data is 50 MB.", "OK", "Cancel"));

		// A new bridge has no answer yet, so it prompts again; Cancel is expected to finish the
		// activity and kill the process.
		BFGBridge other = new BFGBridge();
		assertEquals(-1, other.askDownloadOK("Download", "The game data is 50 MB.", "OK", "Cancel"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void wifiChangesReachTheCallbackAndTheFirstConnectionReportsTheDevice()
	{
		FOCALActivity activity = start();
		int[] calls = new int[1];
		bfgReachability.setWifiStatusChangeCallback(() -> calls[0]++);

		// Wi-Fi lost: the callback runs once and nothing is reported, because udidTracker reports
		// only when the network is available.
		activity.sendBroadcast(connectivity(ConnectivityManager.TYPE_WIFI, false));
		idle();
		assertFalse(bfgReachability.isWifiAvailable());
		assertEquals(1, calls[0]);
		assertFalse(logged("bfgReporting", "udid"));

		// Mobile data leaves the Wi-Fi callback alone but counts as a network, so the UDID is
		// reported as udid {udid=...}, the toString of a one-entry map.
		activity.sendBroadcast(connectivity(ConnectivityManager.TYPE_MOBILE, true));
		idle();
		assertEquals(1, calls[0]);
		assertTrue(logged("bfgReporting", "udid {udid=" + udidTracker.getUDID() + "}"));

		// Wi-Fi back: the callback count reaches 2, and m_bReported keeps the UDID report at one.
		activity.sendBroadcast(connectivity(ConnectivityManager.TYPE_WIFI, true));
		idle();
		assertTrue(bfgReachability.isWifiAvailable());
		assertEquals(2, calls[0]);
		assertEquals(1, countLogged("bfgReporting", "udid"));
		// The callback is static, so it is cleared to keep it out of later tests.
		bfgReachability.setWifiStatusChangeCallback(null);
	}

	private static Intent connectivity(int type, boolean available)
	{
		// Builds a NetworkInfo whose state, detailed state and availability all follow the flag,
		// with subtype 0.
		NetworkInfo info = ShadowNetworkInfo.newInstance(available ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
			type, 0, available, available ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
	}

	@Test
	public void popupsBlockTheGameThreadUntilAnswered() throws Exception
	{
		start();
		// showAlertPopup blocks its thread until answered, so it runs off the test thread; until
		// polls for the dialog, and isAlive shows that the caller is still waiting.
		Thread alert = new Thread(() -> bfgUtils.showAlertPopup("Saved", "Your game was saved."));
		alert.start();
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 0);
		assertTrue(alert.isAlive());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your game was saved.", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		alert.join(5000);
		assertFalse(alert.isAlive());

		// -2 is neither a choice index nor the unanswered -1, so the check proves the thread wrote
		// its result; clicking item 2 picks Hard.
		int[] answer = {-2};
		Thread question = new Thread(() -> answer[0] = bfgUtils.showQuestionPopup("Difficulty", new String[] {"Easy", "Normal", "Hard"}));
		question.start();
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		idle();
		question.join(5000);
		assertEquals(2, answer[0]);

		// back closes an alert, and a resume dismisses a question unanswered: neither keeps the thread waiting
		AlertDialog answered = ShadowAlertDialog.getLatestAlertDialog();
		alert = new Thread(() -> bfgUtils.showAlertPopup("Saved", "Your game was saved."));
		alert.start();
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != answered, 0);
		AlertDialog backed = ShadowAlertDialog.getLatestAlertDialog();
		backed.onBackPressed();
		idle();
		alert.join(5000);
		assertFalse(alert.isAlive());

		question = new Thread(() -> answer[0] = bfgUtils.showQuestionPopup("Difficulty", new String[] {"Easy", "Normal", "Hard"}));
		question.start();
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != backed, 0);
		// The dismissed question hands -1 to its waiting thread.
		controller.pause().resume();
		idle();
		question.join(5000);
		assertEquals(-1, answer[0]);
	}
}
