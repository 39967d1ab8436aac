/*
 * Stand-in for the native engine, which is not in this tree: Robolectric shadows that give the
 * engine's native methods the answers and effects the Java half needs. Natives not named here
 * keep Robolectric's defaults (nothing happens, 0 or null comes back).
 */
package com.talnora;

import android.content.res.AssetManager;
import android.util.Log;

import com.talnora.sideload.GoogleDownloadBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

public class EngineStandIn
{
	/** Frames the engine ran and built, for whoever paces them. */
	public static int runFrames;
	public static int builtFrames;

	/** The download the game asked BFGBridge for, as the engine keeps it. */
	public static String gameDownloadUrl;

	@Implements(FOCAL.class)
	public static class Focal
	{
		@Implementation
		protected static String StringTableLookup(String key)
		{
			return key;
		}

		@Implementation
		protected static int GetOpenGLVersion()
		{
			return 2;
		}

		@Implementation
		protected static void Init(AssetManager a)
		{
			Log.i("engine", "Init");
			// the engine asks for its audio format while it starts
			FOCAL.AudioCreate(44100);
		}

		@Implementation
		protected static void Resize(int w, int h)
		{
			Log.i("engine", "Resize " + w + "x" + h);
		}

		@Implementation
		protected static void RunFrame()
		{
			runFrames++;
		}

		@Implementation
		protected static int BuildFrame()
		{
			builtFrames++;
			return 0;
		}

		@Implementation
		protected static void MuteMusic(boolean state)
		{
			Log.i("engine", "MuteMusic " + state);
		}

		/** Fills one tic of silence; a device's audio write would hold the thread that long. */
		@Implementation
		protected static void StreamGenerateAudioStereo(short[] buf, int kw) throws InterruptedException
		{
			Thread.sleep(1000 / 60);
		}

		@Implementation
		protected static void TouchBegin(int id, int x, int y)
		{
			Log.i("engine", "TouchBegin " + id + " " + x + " " + y);
		}

		@Implementation
		protected static void TouchMove(int id, int x, int y)
		{
			Log.i("engine", "TouchMove " + id + " " + x + " " + y);
		}

		@Implementation
		protected static void TouchEnd(int id, int x, int y)
		{
			Log.i("engine", "TouchEnd " + id + " " + x + " " + y);
		}

		/** The engine takes every key. */
		@Implementation
		protected static int KeyUpdate(int keycode, int dnf)
		{
			Log.i("engine", "KeyUpdate " + keycode + " " + dnf);
			return 1;
		}

		@Implementation
		protected static void SetTilt(float accx, float accy, float accz)
		{
			Log.i("engine", "SetTilt " + accx + " " + accy + " " + accz);
		}
	}

	@Implements(BFGBridge.class)
	public static class Bridge
	{
		@RealObject
		private BFGBridge bridge;

		@Implementation
		protected void requestRatingPleaScreen()
		{
			Log.i("engine", "requestRatingPleaScreen");
		}

		@Implementation
		protected void updateDownloadStatus()
		{
			Log.i("engine", "BFGBridge download " + gameDownloadUrl + " status=" + bridge.getDownloadStatus(gameDownloadUrl)
				+ " size=" + bridge.getDownloadSize(gameDownloadUrl));
		}
	}

	@Implements(GoogleDownloadBridge.class)
	public static class ExpansionDownload
	{
		@RealObject
		private GoogleDownloadBridge bridge;

		@Implementation
		protected void updateDownloadStatus()
		{
			Log.i("engine", "GoogleDownloadBridge status=" + bridge.getDownloadStatus(null) + " size=" + bridge.getDownloadSize(null));
		}
	}
}
