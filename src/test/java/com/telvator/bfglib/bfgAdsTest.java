/*
 * Runs the ad rotation over the game activity and reads back what is on screen. An ad counts as
 * shown when an ImageView is a child of the content view, and it is identified by its centre
 * pixel, since each placeholder image is a single known colour. Packages and schedules are set
 * through the "bfgSettings" preferences and bfgSettings values before start(), and the daily
 * package update is served by a local DataServer. JUnit runs this class's @After before
 * GameTestCase's, so the ads are ended while the activity still exists.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.talnora.DataServer;
import com.talnora.FOCALActivity;
import com.talnora.GameStart;
import com.talnora.GameTestCase;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

public class bfgAdsTest extends GameTestCase
{
	// the placeholder images' colours
	private static final int GAME = 0x1e50c8, RATING = 0xe68c14, NEWSLETTER = 0x1ea03c, TABLET_GAME = 0x7828aa;

	/**
	 * Set by each test from start(); every helper reads the shown ad through it.
	 */
	private FOCALActivity activity;

	@After
	public void endAds()
	{
		bfgAds.endAds();
		// Lets the removal that endAds posts run before the activity is closed.
		idle();
	}

	private ImageView shownAd()
	{
		// The ad is taken to be the first ImageView among the content view's children, and null
		// means no ad is on screen.
		ViewGroup content = activity.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++)
			if (content.getChildAt(i) instanceof ImageView)
				return (ImageView) content.getChildAt(i);
		return null;
	}

	private Bitmap shownBitmap()
	{
		// Call only while an ad is shown; the cast assumes the ad's drawable is a BitmapDrawable.
		return ((BitmapDrawable) shownAd().getDrawable()).getBitmap();
	}

	private int shownColour()
	{
		Bitmap bitmap = shownBitmap();
		// The mask drops alpha, so an opaque 0xff1e50c8 pixel compares equal to GAME, 0x1e50c8.
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xffffff;
	}

	private void untilShown(int colour) throws InterruptedException
	{
		// Each round advances the looper clock by 100 ms, for at most 1000 rounds, which gives ad
		// timers up to 100 s of looper time.
		until(() -> shownAd() != null && shownColour() == colour, 100);
	}

	/** Waits for the shown ad to leave and returns the colour of the next one. */
	private int nextShown() throws InterruptedException
	{
		// Waiting for the current ad to leave first makes sure the colour read next belongs to a
		// new ad, not the one already up.
		until(() -> shownAd() == null, 100);
		until(() -> shownAd() != null, 100);
		return shownColour();
	}

	/** Puts a package in place as the one the settings name, with these rules and bundled images. */
	private static void usePackage(String rulesName, String rules, String... images) throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		// bfgads0.zip is one of the two names the daily update alternates between (see
		// dailyUpdateOverWifiSwapsToTheOtherPackageFile).
		File file = new File(app.getFilesDir(), "bfgads0.zip");
		try (ZipFile bundled = new ZipFile("src/main/assets/bfgads.zip");
			ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file)))
		{
			// The entry name chooses the rules, "rules-phone.json" or "rules-tablet.json", and the
			// content is the given JSON.
			zip.putNextEntry(new ZipEntry(rulesName));
			zip.write(rules.getBytes());
			for (String image : images)
			{
				zip.putNextEntry(new ZipEntry(image));
				// Images are copied from the bundled package, so the test package holds the same
				// placeholder PNGs and colours.
				zip.write(bundled.getInputStream(bundled.getEntry(image)).readAllBytes());
			}
		}
		// commit writes synchronously, so the next start() reads this package.
		app.getSharedPreferences("bfgSettings", Context.MODE_PRIVATE).edit().putString("ads_package", file.getPath()).commit();
	}

	private void tap()
	{
		// A lone ACTION_DOWN at (10, 10) in the ad's own coordinates is all the tap the tests
		// send.
		shownAd().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
	}

	@Test
	public void adsRotateAtTheBottomHideShowAndEnd() throws Exception
	{
		activity = start();
		// false puts the ads at the bottom; true, as in the next test, puts them at the top.
		activity.bfgBridge.beginAds(false);
		untilShown(GAME);
		assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, ((FrameLayout.LayoutParams) shownAd().getLayoutParams()).gravity);
		// phone rules; 12.5% of the 470 px display
		assertEquals(58, shownBitmap().getHeight());
		// The bundled phone rotation runs game, rating, newsletter, and then back to game.
		assertEquals(RATING, nextShown());
		assertEquals(NEWSLETTER, nextShown());
		assertEquals(GAME, nextShown());

		activity.bfgBridge.hideAds();
		until(() -> shownAd() == null, 100);
		// Thirty seconds of looper time prove that a hidden ad does not come back on its own
		// timers.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		assertNull(shownAd());
		activity.bfgBridge.showAds();
		until(() -> shownAd() != null, 100);

		activity.bfgBridge.endAds();
		until(() -> shownAd() == null, 100);
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		// After endAds nothing returns either, even after the same thirty seconds.
		assertNull(shownAd());
	}

	@Test
	public void tapsOpenTheGameAskForARatingAndMailTheNewsletter() throws Exception
	{
		activity = start();
		activity.bfgBridge.beginAds(true);
		untilShown(GAME);
		assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.TOP, ((FrameLayout.LayoutParams) shownAd().getLayoutParams()).gravity);
		tap();
		// A step of 0 runs only what is already due, without moving the clock, while the tap's
		// work completes.
		until(() -> shadowOf(activity).peekNextStartedActivity() != null, 0);
		assertEquals("market://details?id=com.example.phonegame", shadowOf(activity).getNextStartedActivity().getDataString());
		// The identifier reported is the ad's key from the phone rules.
		assertTrue(logged("bfgReporting", "ad_tapped {identifier=game_phone}"));

		untilShown(RATING);
		tap();
		until(() -> logged("engine", "requestRatingPleaScreen"), 0);
		assertTrue(logged("bfgReporting", "rating_ad_tapped"));

		untilShown(NEWSLETTER);
		tap();
		until(() -> activity.bfgBridge.newsletterSubscribed(), 0);
		// A newsletter tap both marks the game subscribed and opens a chooser for sending the
		// mail.
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void ratedOrSubscribedGamesSkipThoseAds() throws Exception
	{
		activity = start();
		// Set before the rotation begins, so the rating ad is skipped from the start and game is
		// followed by newsletter.
		bfgSettings.setValue("rating_done", "1");
		activity.bfgBridge.beginAds(false);
		untilShown(GAME);
		assertEquals(NEWSLETTER, nextShown());
		// the ad after the shown one is already chosen
		bfgSettings.setValue("newsletter_subscribed", "1");
		assertEquals(GAME, nextShown());
		// With rating and newsletter both skipped, game is the only ad left, so it follows itself.
		assertEquals(GAME, nextShown());
	}

	@Test
	@Config(qualifiers = "w1280dp-h1000dp")
	public void wideDisplaysReadTheTabletRulesAndAdsAreAtMostOneHundredHigh() throws Exception
	{
		activity = start();
		activity.bfgBridge.beginAds(false);
		untilShown(TABLET_GAME);
		assertEquals(100, shownBitmap().getHeight());
	}

	@Test
	@Config(qualifiers = "w320dp-h200dp")
	public void lowDisplaysShowAdsThirtyHigh() throws Exception
	{
		activity = start();
		activity.bfgBridge.beginAds(false);
		until(() -> shownAd() != null, 100);
		assertEquals(30, shownBitmap().getHeight());
	}

	@Test
	public void brokenPackageDisablesAds() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		File broken = new File(app.getFilesDir(), "bfgads0.zip");
		// The bytes are not a zip, and naming them in settings makes start() try to parse them.
		Files.write(broken.toPath(), "not a zip".getBytes());
		app.getSharedPreferences("bfgSettings", Context.MODE_PRIVATE).edit().putString("ads_package", broken.getPath()).commit();

		activity = start();
		activity.bfgBridge.beginAds(false);
		// Thirty seconds of looper time pass without any ad after the parse failed.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		assertNull(shownAd());
		assertTrue(logged("bfgAds", "error parsing ads package, ads disabled"));

		// a package without the phone rules is as broken
		usePackage("rules-tablet.json", "{}");
		activity = start();
		// Two log lines mean the message is logged once per failed parse: once for the broken zip
		// and once for this package.
		assertEquals(2, countLogged("bfgAds", "error parsing ads package, ads disabled"));
	}

	@Test
	public void adsWaitForTheirStartDate() throws Exception
	{
		// Written in the rules' start_datetime format and dated a year ahead, so "later" is not
		// yet due.
		String nextYear = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US)
			.format(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(365)));
		// "later" uses the rating image, so if it were ever shown the colour would read RATING
		// instead of GAME.
		String rules = "{\"display_length\": 5.0, \"time_between_ads\": 2.0, \"transition_time\": 0.5, \"ads\": {"
			+ "\"later\": {\"type\": \"game\", \"start_datetime\": \"" + nextYear + "\", \"image\": {\"en\": \"rating-phone.png\"}},"
			+ "\"now\": {\"type\": \"game\", \"start_datetime\": \"2012-01-01 00:00:00.000+0000\", \"image\": {\"en\": \"game-phone.png\"}}}}";
		usePackage("rules-phone.json", rules, "rating-phone.png", "game-phone.png");

		activity = start();
		activity.bfgBridge.beginAds(false);
		until(() -> shownAd() != null, 100);
		assertEquals(GAME, shownColour());
		assertEquals(GAME, nextShown());
		// Only "now" has started, so game follows game.
		assertEquals(GAME, nextShown());
	}

	@Test
	public void anAdWhoseImageCannotBeReadIsPassedOver() throws Exception
	{
		// "unreadable" names an image that the package does not contain.
		String rules = "{\"display_length\": 5.0, \"time_between_ads\": 2.0, \"transition_time\": 0.5, \"ads\": {"
			+ "\"game\": {\"type\": \"game\", \"start_datetime\": \"2012-01-01 00:00:00.000+0000\", \"image\": {\"en\": \"game-phone.png\"}},"
			+ "\"unreadable\": {\"type\": \"game\", \"start_datetime\": \"2012-01-01 00:00:00.000+0000\", \"image\": {\"en\": \"missing.png\"}}}}";
		usePackage("rules-phone.json", rules, "game-phone.png");

		activity = start();
		activity.bfgBridge.beginAds(false);
		untilShown(GAME);
		assertEquals(GAME, nextShown());
		// The rotation passes over the ad it cannot read, so game keeps following game.
		assertEquals(GAME, nextShown());
	}

	@Test
	public void dailyUpdateOverWifiSwapsToTheOtherPackageFile() throws Exception
	{
		try (DataServer server = new DataServer())
		{
			// The server holds the bundled package at the path the update requests.
			server.files.put("/ads/com.telvator.android.pwkzfull/bfgads.zip", Files.readAllBytes(new File("src/main/assets/bfgads.zip").toPath()));
			activity = start();
			File files = activity.getFilesDir();
			GameStart.startServices(activity);
			// The update downloads into bfgads1.zip rather than over bfgads0.zip, which was in
			// use, and switches the setting to it.
			until(() -> new File(files, "bfgads1.zip").getPath().equals(bfgSettings.getValue("ads_package")), 0);
			// Once the switch is made, the previous file is removed.
			assertFalse(new File(files, "bfgads0.zip").exists());
			long due = Long.parseLong(bfgSettings.getValue("next_adsdownload_time"));
			// The next check is scheduled more than 23 hours ahead, which makes it a daily check.
			assertTrue(due > System.currentTimeMillis() + TimeUnit.HOURS.toMillis(23));

			// the next check waits a day; once due, it downloads into the freed file
			controller.pause().resume();
			// Resuming before the due time starts no download service.
			assertNull(shadowOf(activity).getNextStartedService());
			bfgSettings.setValue("next_adsdownload_time", Long.toString(System.currentTimeMillis() - 1));
			controller.pause().resume();
			// Once the due time is past, a resume downloads into bfgads0.zip, the file the last
			// swap freed.
			assertEquals(new File(files, "bfgads0.zip").getPath(), shadowOf(activity).getNextStartedService().getStringExtra("filename"));
		}
	}

	@Test
	public void failedUpdateIsDueAgainAtTheNextResume() throws Exception
	{
		// The server holds no files, so the update download fails.
		try (DataServer server = new DataServer())
		{
			activity = start();
			GameStart.startServices(activity);
			until(() -> "-1".equals(bfgSettings.getValue("next_adsdownload_time")), 0);
			// After the failure the due time is "-1" and the package in use is still bfgads0.zip.
			assertTrue(bfgSettings.getValue("ads_package").endsWith("bfgads0.zip"));
			controller.pause().resume();
			// With the due time at "-1", the very next resume starts the download again.
			assertTrue(shadowOf(activity).getNextStartedService().getStringExtra("url").endsWith("/bfgads.zip"));
		}
	}
}
