package com.telvator.bfglib;

import android.util.Log;

import java.util.HashMap;

/**
 * Stand-in for the analytics service, which is not rebuilt here: events and their parameters are
 * logged under the tag bfgReporting.
 */
public class bfgReporting
{
	public static void reportEvent( String sEventName )
	{
		Log.i( "bfgReporting", sEventName );
	}

	public static void reportEventWithParams( String sEventName, HashMap<String, String> params )
	{
		// HashMap prints as {key=value, ...} in no fixed order.
		Log.i( "bfgReporting", sEventName + " " + params );
	}
}
