package com.telvator.bfglib;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;

/**
 * Entry point of the library: keeps the game's activity and hands the activity's lifecycle on to
 * the subsystems.
 */
public class bfgLib
{
	/**
	 * This is null until start, and getAppContext and getAssetManager throw before then.
	 */
	private static Activity m_activity = null;

	/**
	 * bfgReachability creates the receiver that its resume registers, and bfgAds reads settings
	 * and assets, so both start after the activity is known.
	 */
	public static void start( Activity activity )
	{
		m_activity = activity;
		bfgUtils.start();
		bfgReachability.start();
		bfgAds.start();
		bfgSplash.start();
	}

	/**
	 * Subsystems stop in the reverse of their start order, so each stops before what it depends
	 * on.
	 */
	public static void stop()
	{
		bfgSplash.stop();
		bfgAds.stop();
		bfgReachability.stop();
		bfgUtils.stop();
	}

	/**
	 * Subsystems pause in the reverse of their resume order, so bfgUtils is the last to pause.
	 */
	public static void pause()
	{
		bfgSplash.pause();
		bfgAds.pause();
		bfgReachability.pause();
		bfgUtils.pause();
	}

	/**
	 * bfgUtils goes first: it opens the download database that bfgAds' update check and the
	 * game's downloads read.
	 */
	public static void resume()
	{
		bfgUtils.resume();
		bfgReachability.resume();
		bfgAds.resume();
		bfgSplash.resume();
	}

	public static Activity getActivity()
	{
		return m_activity;
	}

	public static Context getAppContext()
	{
		return m_activity.getApplicationContext();
	}

	public static AssetManager getAssetManager()
	{
		return m_activity.getAssets();
	}
}
