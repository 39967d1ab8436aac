package com.talnora;

import android.util.Log;

/**
 * Stand-in for the Facebook bridge: the social service is not rebuilt here, so a post and a
 * logout are only logged.
 */
public class FacebookBridge
{
	public void Post(String name, String caption, String description, String link, String iconurl)
	{
		Log.i("FacebookBridge", "post '" + name + "' / '" + caption + "' / '" + description + "' link=" + link + " icon=" + iconurl);
	}

	public void Logout()
	{
		Log.i("FacebookBridge", "session ended");
	}
}
