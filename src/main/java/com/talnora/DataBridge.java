/*
 * Caches the device's Android ID at construction; if there is none, "not_unique" is used, so getID
 * never returns null.
 */
package com.talnora;

import android.content.ContentResolver;
import android.provider.Settings;

public class DataBridge
{
	private String id;
	
	public DataBridge(ContentResolver resolver) {
	    this.id = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID); 

	    if (this.id == null)
	    	this.id = "not_unique";
	}
    
    public String getID() {     
        return id;
    }
}
