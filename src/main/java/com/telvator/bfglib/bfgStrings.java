package com.telvator.bfglib;

import org.json.JSONObject;

/**
 * The library's texts, read from the bundled asset bfgstrings.json.
 */
public class bfgStrings
{
	private static JSONObject m_strings = null;

	/**
	 * @return the text for the key, or the key itself if there is none
	 */
	public static String stringFromKey( String sKey )
	{
		if ( m_strings == null )
		{
			// A missing file leaves this null, so the asset is read on every call and keys come
			// back unchanged.
			m_strings = bfgUtils.readJsonFromAsset( "bfgstrings.json" );
		}
		if ( m_strings == null )
		{
			return sKey;
		}
		return m_strings.optString( sKey, sKey );
	}
}
