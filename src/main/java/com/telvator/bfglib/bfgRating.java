package com.telvator.bfglib;

import android.content.Intent;
import android.net.Uri;

/**
 * Asks the player to rate the game: straight away, from the rating ad, or after enough
 * significant events.
 */
public class bfgRating
{
	/**
	 * After this many significant events the game is asked to show its rating plea, once.
	 */
	static final int SIGNIFICANT_EVENTS_FOR_PLEA = 5;

	private static Runnable m_ratingAdCallback = null;

	public static void setRatingAdCallback( Runnable callback )
	{
		m_ratingAdCallback = callback;
	}

	/**
	 * Called on the ads loader thread; the callback runs on the UI thread.
	 */
	static void ratingAdTapped()
	{
		if ( m_ratingAdCallback != null )
		{
			bfgUtils.postRunnable( m_ratingAdCallback );
		}
	}

	/**
	 * Opens this game's page in the store; the rating ad is not shown again.
	 */
	public static void rateGameImmediately()
	{
		String sPackage = bfgLib.getActivity().getPackageName();
		Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + sPackage ) );
		bfgLib.getActivity().startActivity( intent );
		// This is stored only after startActivity returns. If no store app handles the intent, the
		// call throws and nothing is stored.
		bfgSettings.setValue( "rating_done", "1" );
	}

	public static void userDidSignificantEvent()
	{
		String sCount = bfgSettings.getValue( "significant_events" );
		// A missing count starts at 1. A stored value that is not a number makes parseInt throw.
		int nCount = ( sCount == null ) ? 1 : Integer.parseInt( sCount ) + 1;
		bfgSettings.setValue( "significant_events", Integer.toString( nCount ) );

		// The test is equality, so the plea comes only on the fifth event and later events pass it
		// by. rating_done stops it altogether.
		if ( nCount == SIGNIFICANT_EVENTS_FOR_PLEA && !"1".equals( bfgSettings.getValue( "rating_done" ) ) )
		{
			ratingAdTapped();
		}
	}
}
