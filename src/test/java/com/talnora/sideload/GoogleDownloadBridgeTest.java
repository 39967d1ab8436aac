/*
 * Exercises the expansion-file bridge the game reaches through FOCAL. The bridge reports an engine
 * status from the expansion file on disk, starts CMDownloaderService when the file is missing, and
 * turns the downloader's state changes into statuses and error dialogs. The tests play the
 * device's part by hand: they write or omit the file, register the service instance for binding,
 * clear the services the game start launches, and deliver start intents and looper runs in the
 * order Android would.
 */
package com.talnora.sideload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.google.android.vending.expansion.downloader.Helpers;
import com.talnora.Config;
import com.talnora.FOCAL;
import com.talnora.GameTestCase;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

public class GoogleDownloadBridgeTest extends GameTestCase
{
	/**
	 * One application shared by every helper and test, taken once when the class loads.
	 */
	private static final Application app = RuntimeEnvironment.getApplication();

	private static File expansionFile()
	{
		// Path where the downloader helpers keep the main expansion file for version code 1; the
		// bridge is expected to look in the same place.
		return new File(Helpers.generateSaveFileName(app, Helpers.getExpansionAPKFileName(app, true, 1)));
	}

	private static void writeExpansionFile(long size) throws Exception
	{
		File file = expansionFile();
		// RandomAccessFile does not create missing parent directories, so without this it would
		// throw on a fresh storage directory.
		file.getParentFile().mkdirs();
		try (RandomAccessFile out = new RandomAccessFile(file, "rw"))
		{
			// Only the length counts for the checks under test, so the file is sized without
			// writing any content.
			out.setLength(size);
		}
	}

	/** Plays the device: the service is there to bind to, and gets the intent it was started with. */
	private static CMDownloaderService serviceForBinding()
	{
		CMDownloaderService service = Robolectric.buildService(CMDownloaderService.class).create().get();
		Intent bind = new Intent(app, CMDownloaderService.class);
		// Makes a bind with this intent connect to this very instance, so the test can drive the
		// same service the bridge talks to.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, CMDownloaderService.class), service.onBind(bind));
		return service;
	}

	/** Starts the game and sets aside the ads update it starts, which is not this bridge's. */
	private void startGame()
	{
		start();
		// Cleared so that getNextStartedService later returns only what the bridge itself starts.
		shadowOf(app).clearStartedServices();
	}

	@Test
	public void presentExpansionFileIsCompleteAndStartsNothing() throws Exception
	{
		writeExpansionFile(Config.downloadSize);
		startGame();
		GoogleDownloadBridge bridge = FOCAL.GetGoogleDownloadBridge();

		assertEquals(1, bridge.getDownloadStatus(null));
		bridge.beginDownload(null, false);
		// null here means beginDownload started no service, because the file is already complete.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(expansionFile().getPath(), bridge.getDownloadFilename(null));
	}

	@Test
	public void missingExpansionFileStartsTheServiceWhoseRefusedLicenceFails() throws Exception
	{
		startGame();
		CMDownloaderService service = serviceForBinding();
		GoogleDownloadBridge bridge = FOCAL.GetGoogleDownloadBridge();
		assertEquals(0, bridge.getDownloadStatus(null));

		bridge.beginDownload(null, false);
		idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(CMDownloaderService.class.getName(), started.getComponent().getClassName());
		// Status 3 is reported as soon as the service is started, before any downloader state
		// arrives.
		assertEquals(3, bridge.getDownloadStatus(null));

		// Delivers the start intent as Android would. The licence check that follows is refused,
		// so the status ends at -1 with the "url" error, the same dialog that state 16 brings up
		// below.
		service.onStartCommand(started, 0, 1);
		idle();
		assertEquals(-1, bridge.getDownloadStatus(null));
		assertTrue(logged("engine", "GoogleDownloadBridge status=-1"));
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("gdown_err_url_title", shadowOf(error).getTitle());
		assertEquals("gdown_err_url_message", shadowOf(error).getMessage());
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Pressing the positive button of this error ends the process rather than returning to the
		// game.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void stopBeforeTheServiceConnectsIsAppliedWhenItDoes()
	{
		startGame();
		serviceForBinding();
		GoogleDownloadBridge bridge = FOCAL.GetGoogleDownloadBridge();

		bridge.beginDownload(null, false);
		bridge.stopDownload(null);
		// The stop is held back while the service is not yet connected, and is applied only when
		// idle lets the connection happen.
		assertFalse(logged("FOCAL", "Pausing on start"));
		idle();
		assertTrue(logged("FOCAL", "Pausing on start"));
		assertTrue(logged("FOCAL", "Download State=7"));
		// State 7 maps to status 3 (see the table below), so a paused download still reads as
		// status 3.
		assertEquals(3, bridge.getDownloadStatus(null));
	}

	@Test
	public void resumeBeforeTheServiceConnectsCancelsTheStop()
	{
		startGame();
		serviceForBinding();
		GoogleDownloadBridge bridge = FOCAL.GetGoogleDownloadBridge();

		bridge.beginDownload(null, false);
		bridge.stopDownload(null);
		// A resume before the connection drops the pending stop, so no pause is sent when the
		// connection happens.
		bridge.beginDownload(null, true);
		idle();
		assertTrue(logged("FOCAL", "GoogleDownloadBridge onServiceConnected()"));
		assertFalse(logged("FOCAL", "Pausing on start"));
	}

	@Test
	public void alarmRestartsTheDownloadService()
	{
		startGame();
		// The alarm receiver is reached by an explicit broadcast; after idle, the service it
		// starts must be the downloader.
		app.sendBroadcast(new Intent(app, Google_Full_AlarmReceiver.class));
		idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(CMDownloaderService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void downloaderStatesMapToTheEngineStatusAndErrorDialogs()
	{
		startGame();
		GoogleDownloadBridge bridge = FOCAL.GetGoogleDownloadBridge();
		// Each pair is a downloader state and the engine status that must follow it. Several
		// states share one status; for example 1, 7 and 18 all give 3.
		int[][] stateStatus = {{1, 3}, {7, 3}, {18, 3}, {2, 0}, {4, 0}, {5, 1}, {15, -1}, {16, -1}, {6, 2}, {14, 2}, {19, 2}};
		for (int[] pair : stateStatus)
		{
			bridge.onDownloadStateChanged(pair[0]);
			assertEquals("state " + pair[0], pair[1], bridge.getDownloadStatus(null));
		}
		// The size comes from Config, whatever state was reported last.
		assertEquals(Config.downloadSize, bridge.getDownloadSize(null));

		// Each pair is a state and the key part of its dialog title. For example, 14 gives
		// "gdown_err_sdcard_title", because titles are looked up as "gdown_err_" + part +
		// "_title".
		String[][] stateError = {{"6", "cellular"}, {"13", "cellular"}, {"14", "sdcard"}, {"17", "sdcard"}, {"16", "url"}, {"19", "fail"}};
		for (String[] pair : stateError)
		{
			bridge.onDownloadStateChanged(Integer.parseInt(pair[0]));
			idle();
			assertEquals("state " + pair[0], "gdown_err_" + pair[1] + "_title", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		}
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		bridge.onDownloadStateChanged(4);
		idle();
		// State 4 (status 0) brings up no dialog, so the latest dialog is still the same object.
		assertEquals(last, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void expansionFileOfTheWrongSizeDoesNotCountAndIsDeletedWhenAsked() throws Exception
	{
		writeExpansionFile(1000);
		String name = expansionFile().getName();
		// A size mismatch reports the file as absent, but with the delete flag false the file
		// stays on disk.
		assertFalse(Helpers.doesFileExist(app, name, 2000, false));
		assertTrue(expansionFile().exists());
		assertTrue(Helpers.doesFileExist(app, name, 1000, false));
		// With the delete flag true, the same mismatch also removes the file.
		assertFalse(Helpers.doesFileExist(app, name, 2000, true));
		assertFalse(expansionFile().exists());
	}
}
