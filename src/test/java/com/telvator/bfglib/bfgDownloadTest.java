package com.telvator.bfglib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.talnora.BFGBridge;
import com.talnora.DataServer;
import com.talnora.EngineStandIn;
import com.talnora.FOCAL;
import com.talnora.FOCALActivity;
import com.talnora.GameStart;
import com.talnora.GameTestCase;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

public class bfgDownloadTest extends GameTestCase
{
	/**
	 * The server must hold a url's file under this prefix; for example, "level1.dat" is served
	 * from PATH + "level1.dat".
	 */
	private static final String PATH = "/data/com.telvator.android.pwkzfull/";

	private DataServer server;
	private FOCALActivity activity;
	private BFGBridge bridge;

	@Before
	public void startGame() throws Exception
	{
		server = new DataServer();
		activity = start();
		GameStart.startServices(activity);
		bridge = FOCAL.GetBFGBridge();
	}

	@After
	public void stopServer()
	{
		server.close();
		// m_config is static, so a config set by one test would otherwise carry into the next.
		bfgSettings.m_config = null;
	}

	private static byte[] data(int size)
	{
		byte[] bytes = new byte[size];
		// Seeding with the size makes the bytes the same on every run for a given size.
		new Random(size).nextBytes(bytes);
		return bytes;
	}

	/** Begins a download as the engine does, and plays Android by creating the started service. */
	private void download(String url, boolean resume) throws Exception
	{
		EngineStandIn.gameDownloadUrl = url;
		bridge.beginDownload(url, resume);
		// Stands in for Android creating the service that beginDownload started.
		GameStart.startServices(activity);
	}

	private void untilEngineSees(String url, int status) throws InterruptedException
	{
		until(() -> logged("engine", "download " + url + " status=" + status), 0);
	}

	@Test
	public void gameDataDownloadsWithProgressAndEndsInItsFile() throws Exception
	{
		byte[] level = data(300000);
		server.files.put(PATH + "level1.dat", level);

		download("level1.dat", false);
		untilEngineSees("level1.dat", 1);
		// Progress was reported with status 0 before the final status 1.
		assertTrue(logged("engine", "download level1.dat status=0 size="));
		assertArrayEquals(level, Files.readAllBytes(new File(bridge.getDownloadFilename("level1.dat")).toPath()));
		assertEquals(bfgDownload.getLocalStoragePath() + "/level1.dat", bridge.getDownloadFilename("level1.dat"));
		// a finished download is no longer listed
		assertEquals(bfgDownload.DOWNLOAD_STATUS_UNLISTED, bridge.getDownloadStatus("level1.dat"));
		// An unlisted download reports size 0.
		assertEquals(0, bridge.getDownloadSize("level1.dat"));
	}

	@Test
	public void stoppedDownloadResumesWhereItStoppedAndAResumeAtTheEndSucceeds() throws Exception
	{
		byte[] big = data(2000000);
		server.files.put(PATH + "big.dat", big);
		File file = new File(bridge.getDownloadFilename("big.dat"));

		download("big.dat", false);
		// The test waits for the first bytes so that the stop lands mid-transfer.
		until(() -> bridge.getDownloadSize("big.dat") > 0, 0);
		assertEquals(bfgDownload.DOWNLOAD_STATUS_IN_PROGRESS, bridge.getDownloadStatus("big.dat"));
		bridge.stopDownload("big.dat");
		untilEngineSees("big.dat", bfgDownload.DOWNLOAD_STATUS_INTERRUPTED_BY_USER);
		// The partial file is kept for the resume.
		assertTrue(file.length() < big.length);

		// A resume asks for the rest of the file from the current length, and the result must
		// equal the whole file.
		download("big.dat", true);
		untilEngineSees("big.dat", bfgDownload.DOWNLOAD_STATUS_COMPLETED_SUCCESS);
		assertArrayEquals(big, Files.readAllBytes(file.toPath()));

		// resumed again when complete, the server answers 416, which counts as success
		download("big.dat", true);
		// A count of 2 is the earlier success plus this one.
		until(() -> countLogged("engine", "download big.dat status=1") == 2, 0);
		assertArrayEquals(big, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void resumeAnsweredWithAnErrorOrTheWholeFileKeepsTheFileWhole() throws Exception
	{
		byte[] level = data(300000);
		File file = new File(bridge.getDownloadFilename("level1.dat"));
		file.getParentFile().mkdirs();
		byte[] part = Arrays.copyOf(level, 1000);
		Files.write(file.toPath(), part);

		// The server has no such file yet, so the resume fails and the partial file is left as it
		// was.
		download("level1.dat", true);
		untilEngineSees("level1.dat", bfgDownload.DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR);
		assertArrayEquals(part, Files.readAllBytes(file.toPath()));

		server.files.put(PATH + "level1.dat", level);
		// The server now sends the whole file despite the range, and the result must be exactly
		// level, not part + level.
		server.rangeIgnored = true;
		download("level1.dat", true);
		untilEngineSees("level1.dat", bfgDownload.DOWNLOAD_STATUS_COMPLETED_SUCCESS);
		assertArrayEquals(level, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void stopRequestOfAnUnlistedUrlIsNoneFound()
	{
		// -1 means no stop request is recorded for this url.
		assertEquals(-1, bfgUtils.getDownloadDb().getDownloadStopRequest("unlisted.dat"));
	}

	@Test
	public void httpErrorEndsTheDownloadWithAnError() throws Exception
	{
		download("missing.dat", false);
		untilEngineSees("missing.dat", bfgDownload.DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR);
		assertTrue(logged("bfgDownloadService", "status code: 404"));
	}

	@Test
	public void withoutDataUrlNothingStarts() throws Exception
	{
		// The config holds a sku type but no data url, so beginDownload has nowhere to fetch from.
		bfgSettings.m_config = new JSONObject("{\"skutype\": \"google\"}");
		assertFalse(bfgDownload.beginDownload("level1.dat", "/tmp/level1.dat", false));
		assertNull(shadowOf(activity).getNextStartedService());
		assertEquals(bfgDownload.DOWNLOAD_STATUS_UNLISTED, bridge.getDownloadStatus("level1.dat"));
		// With nothing listed, the filename comes back as an empty string.
		assertEquals("", bfgDownload.getDownloadFilename("level1.dat"));
	}

	@Test
	public void freeMegabytesCountLargeCards()
	{
		// Robolectric's ShadowStatFs uses 4096-byte blocks. So 500000 available blocks × 4096 =
		// 2,048,000,000 bytes, and ÷ 1,048,576 that is about 1953.1, truncated to 1953.
		ShadowStatFs.registerStats(bfgDownload.getLocalStoragePath(), 1000000, 500000, 500000);
		assertEquals(1953, bridge.getLocalStorageFreeMegabytes());
	}
}
