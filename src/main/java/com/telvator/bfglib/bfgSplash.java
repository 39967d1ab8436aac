/*
 * Handles a tap on the newsletter ad; the lifecycle hooks do nothing. If the internet is
 * reachable, it opens an email chooser addressed to the configured newsletter address, with the
 * package name and device id added to the body, and records the subscription. If not, it logs and
 * reports the failure and shows an alert.
 */
package com.telvator.bfglib;

import android.content.Intent;
import android.text.Html;
import android.util.Log;

public class bfgSplash
{

	
	// bfgLib initialization
	protected static void start()
	{
	}

	// bfgLib shutdown
	protected static void stop()
	{
	}

	// called by bfgLib when the activity goes into the background
	protected static void pause()
	{
	}

	// called by bfgLib when the activity comes back into the foreground
	protected static void resume()
	{
	}
	
	public static void newsletterAdTapped()
	{
		if ( bfgReachability.isInternetReachable() ) 
		{
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND); 
			
			String [] asToEmail = new String[1];
			asToEmail[0] = bfgSettings.getConfig("newsletter_email");

			String sBody = bfgStrings.stringFromKey("bfglib/newsletter_body");
			bfgReporting.reportEvent("newsletter");

			// The body is passed through Html.fromHtml, so each "<br>" becomes a line break.
			sBody += bfgLib.getActivity().getPackageName() + "<br>";
			sBody += udidTracker.getUDID() + "<br>";

			emailIntent.setType("message/rfc822"); 
			emailIntent.putExtra(Intent.EXTRA_EMAIL, asToEmail);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, bfgStrings.stringFromKey("bfglib/newsletter_subject"));
			emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(sBody));
	
			bfgLib.getActivity().startActivity(Intent.createChooser(emailIntent, "Send email"));
	
			// This is set once the chooser opens, whether or not an email is actually sent.
			bfgSettings.setValue("newsletter_subscribed", "1");
		}
		else
		{
			Log.v("bfgSplash", "newsletter subscription requested, but no connectivity available");
			bfgReporting.reportEvent("newsletter_no_connectivity");
			// showAlertPopup blocks the calling thread until the dialog is dismissed.
			bfgUtils.showAlertPopup(bfgStrings.stringFromKey("bfglib/no_connectivity_caption"), bfgStrings.stringFromKey("bfglib/no_connectivity_body"));
		}
	}
	

}
