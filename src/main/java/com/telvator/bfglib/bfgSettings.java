package com.telvator.bfglib;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Values the library keeps across runs, and the bundled configuration in bfgconfig.json.
 */
public class bfgSettings
{
	static JSONObject m_config = null;

	private static SharedPreferences preferences()
	{
		// All values share one private preferences file named bfgSettings.
		return bfgLib.getAppContext().getSharedPreferences( "bfgSettings", Context.MODE_PRIVATE );
	}

	/**
	 * @return the stored value, or null if it was never set
	 */
	public static String getValue( String sKey )
	{
		return preferences().getString( sKey, null );
	}

	public static void setValue( String sKey, String sValue )
	{
		// commit writes synchronously, so the value is stored by the time this returns.
		preferences().edit().putString( sKey, sValue ).commit();
	}

	/**
	 * @return the value of a key in bfgconfig.json, or null if the key or the file is missing
	 */
	public static String getConfig( String sKey )
	{
		if ( m_config == null )
		{
			// A missing file leaves m_config null, so every call reads the asset again.
			m_config = bfgUtils.readJsonFromAsset( "bfgconfig.json" );
		}
		// isNull is true both for a missing key and for a JSON null value.
		if ( m_config == null || m_config.isNull( sKey ) )
		{
			return null;
		}
		return m_config.optString( sKey );
	}
}
