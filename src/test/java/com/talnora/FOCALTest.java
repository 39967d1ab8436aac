/*
 * Robolectric tests of the FOCAL renderer and its static helpers: frame timing, audio startup,
 * reading assets, language ids, the purchase fallbacks and marker substitution. Time is moved with
 * ShadowSystemClock, frames are drawn by calling onDrawFrame directly, and EngineStandIn's
 * counters record how many frames ran and how many were built.
 */
package com.talnora;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

public class FOCALTest extends GameTestCase
{
	/**
	 * The clock moves before each draw, so each frame sees stepMillis elapsed.
	 */
	private static void draw(FOCALActivity activity, int times, long stepMillis)
	{
		for (int i = 0; i < times; i++)
		{
			ShadowSystemClock.advanceBy(stepMillis, TimeUnit.MILLISECONDS);
			activity.renderer.onDrawFrame(null);
		}
	}

	@Test
	public void framesRunSixtyPerSecondCatchUpFourThenSkipAndRestartOnResume()
	{
		FOCALActivity activity = start();
		// Cleared so that surface creation initializes again; two creations still log Init once.
		FOCAL.started = false;
		activity.renderer.onSurfaceCreated(null, null);
		activity.renderer.onSurfaceCreated(null, null);
		activity.renderer.onSurfaceChanged(null, 800, 480);
		assertEquals(1, countLogged("engine", "Init"));
		assertTrue(logged("engine", "Resize 800x480"));

		FOCAL.JavaOnResume();
		EngineStandIn.runFrames = EngineStandIn.builtFrames = 0;
		draw(activity, 1, 0);
		// twenty draws at 50 ms run the 60 frames of one second; each draw builds once
		draw(activity, 20, 50);
		// Each 50 ms draw runs three frames at 60 per second, and 20 × 3 = 60, so the zero-step
		// draw ran none but still built one, which makes 21 built.
		assertEquals(60, EngineStandIn.runFrames);
		assertEquals(21, EngineStandIn.builtFrames);

		// 200 ms behind: four frames run, the rest of the lag is skipped
		draw(activity, 1, 200);
		// 200 ms is owed 12 frames, but only four run: 60 + 4 = 64.
		assertEquals(64, EngineStandIn.runFrames);
		// 1000 / 60 is integer division, giving 16 ms, and one more frame runs.
		draw(activity, 1, 1000 / 60);
		assertEquals(65, EngineStandIn.runFrames);

		// after five seconds paused, resume restarts the clock: one frame, no catch-up
		ShadowSystemClock.advanceBy(5, TimeUnit.SECONDS);
		FOCAL.JavaOnResume();
		draw(activity, 1, 0);
		// The count is 66, not the 300 frames that five seconds would owe.
		assertEquals(66, EngineStandIn.runFrames);
	}

	@Test
	public void audioStartsOnTheFirstUnlockedFrameMutedWhenMusicPlaysAndStopsOnPause()
	{
		KeyguardManager keyguard = (KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE);
		// While in restricted input mode, the single locked frame starts no audio; the first
		// unlocked frames start it exactly once.
		shadowOf(keyguard).setinRestrictedInputMode(true);
		FOCALActivity activity = start();
		activity.renderer.onSurfaceCreated(null, null);

		draw(activity, 1, 16);
		assertFalse(logged("FOCAL", "audiostate="));
		shadowOf(keyguard).setinRestrictedInputMode(false);
		draw(activity, 3, 16);
		assertEquals(1, countLogged("FOCAL", "audiostate=1"));
		assertTrue(logged("FOCAL", "Audio buffer size = 5880"));
		assertTrue(logged("engine", "MuteMusic false"));
		FOCAL.AudioSetVolume(0.5f);

		// paused, the track is stopped; the next start mutes the game's music if other music plays
		controller.pause();
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Other music playing before resume is expected to give MuteMusic true when audio starts a
		// second time.
		shadowOf(audio).setIsMusicActive(true);
		controller.resume();
		draw(activity, 1, 16);
		assertEquals(2, countLogged("FOCAL", "audiostate=1"));
		assertTrue(logged("engine", "MuteMusic true"));
	}

	@Test
	public void engineAssetsAreReadFromTheAssetsAndThePackage() throws Exception
	{
		start();
		// The raw asset file from the source tree is the reference for byte comparisons.
		byte[] config = Files.readAllBytes(new File("src/main/assets/bfgconfig.json").toPath());

		// The mixed-case name still finds placeholder.png, which is 64 pixels wide; missing names
		// give null.
		Bitmap bitmap = FOCAL.LoadBitmap("PlaceHolder.PNG");
		assertEquals(64, bitmap.getWidth());
		assertNull(FOCAL.LoadBitmap("missing.png"));

		assertTrue(FOCAL.AssetExists("bfgconfig.json"));
		assertFalse(FOCAL.AssetExists("missing.json"));

		ByteBuffer loaded = FOCAL.AssetLoadByteBuffer("bfgconfig.json");
		byte[] bytes = new byte[loaded.remaining()];
		loaded.get(bytes);
		assertArrayEquals(config, bytes);
		assertNull(FOCAL.AssetLoadByteBuffer("missing.json"));

		// Mapping needs an uncompressed asset; the buffer's capacity equals the file's length.
		ByteBuffer mapped = FOCAL.AssetMap("placeholder.png");
		assertEquals(new File("src/main/assets/placeholder.png").length(), mapped.capacity());
		assertEquals((byte) 0x89, mapped.get(0));
		// a compressed asset can't be mapped
		assertNull(FOCAL.AssetMap("bfgconfig.json"));

		// GetByteBuffer reads entries from the package file at srcDir; a bad path gives null, and
		// onCreate sets srcDir again on the next start.
		assertArrayEquals(config, FOCAL.GetByteBuffer("assets/bfgconfig.json"));
		assertNull(FOCAL.GetByteBuffer("assets/missing.json"));
		FOCALActivity.srcDir = "/nonexistent.apk";
		assertNull(FOCAL.GetByteBuffer("assets/bfgconfig.json"));
	}

	@Test
	public void languagesMapToTheirIds()
	{
		Locale saved = Locale.getDefault();
		// The array index is the expected language id: unknown xx gives 0, en gives 1, and so on
		// up to ja at 10; the ISO code comes back as given.
		String[] codes = {"xx", "en", "fr", "it", "de", "es", "pt", "sv", "nl", "ru", "ja"};
		try
		{
			for (int id = 0; id < codes.length; id++)
			{
				Locale.setDefault(new Locale(codes[id], "US"));
				assertEquals(codes[id], id, FOCAL.GetLanguage());
				assertEquals(codes[id], FOCAL.GetISO639Language());
			}
		}
		finally
		{
			Locale.setDefault(saved);
		}
	}

	@Test
	public void withNoStorePurchasesFailAndTheStoreIsNone()
	{
		start();
		// With no store bridge, a purchase returns -1 and the store name is None; starting the
		// store and restoring purchases must not throw.
		assertEquals(-1, FOCAL.StartPurchase("full_game"));
		assertEquals("None", FOCAL.GetStoreName());
		FOCAL.StartStore();
		FOCAL.StartRestorePurchases();

		// without market support the purchase dialog shows, unless purchases need no market
		FOCAL.market_supported = false;
		try
		{
			assertEquals(-1, FOCAL.StartPurchase("full_game"));
			idle();
			assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
			Config.allowPurchaseWithoutMarket = true;
			assertEquals(0, FOCAL.StartPurchase("full_game"));
		}
		finally
		{
			// Both flags are static, so they are reset even when an assertion fails.
			FOCAL.market_supported = true;
			Config.allowPurchaseWithoutMarket = false;
		}
	}

	@Test
	public void stringTableSubstitutesEveryMarkerOnce()
	{
		start();
		// Each %s gets the same argument, giving Only 3 left, 3 to go.
		assertEquals("Only 3 left, 3 to go", FOCAL.StringTableLookupSub("Only %s left, %s to go", "3"));
		assertEquals("no marker", FOCAL.replaceAll("no marker", "%s", "x"));
		// A replacement that holds the marker is not expanded again, so a%sb becomes a%s%sb.
		assertEquals("a%s%sb", FOCAL.replaceAll("a%sb", "%s", "%s%s"));
		assertEquals("xx", FOCAL.replaceAll("%s%s", "%s", "x"));
	}
}
