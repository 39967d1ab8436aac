package com.telvator.bfglib;

import java.util.HashMap;
import java.util.UUID;

/**
 * A device identifier made once and kept in bfgSettings, reported once the network is up.
 */
public class udidTracker
{
	private static boolean m_bReported = false;

	public static String getUDID()
	{
		String sUDID = bfgSettings.getValue( "udid" );
		if ( sUDID == null )
		{
			// The identifier is random and kept in settings, so it stays the same until the app's
			// data is cleared.
			sUDID = UUID.randomUUID().toString();
			bfgSettings.setValue( "udid", sUDID );
		}
		return sUDID;
	}

	static void networkStateChanged( boolean bAvailable )
	{
		if ( bAvailable && !m_bReported )
		{
			HashMap<String, String> params = new HashMap<String, String>();
			params.put( "udid", getUDID() );
			bfgReporting.reportEventWithParams( "udid", params );
			// The flag is not stored, so each new process reports once again.
			m_bReported = true;
		}
	}
}
