/*
 * Gives the downloader service its licensing key, salt and alarm receiver class name, all from
 * Config. The key depends on the running package name, so FOCAL.activity must already be set when
 * it is asked for.
 */
package com.talnora.sideload;

import com.talnora.Config;
import com.talnora.FOCAL;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class CMDownloaderService extends DownloaderService {

    @Override
    public String getPublicKey() {
    	// Packages under the com.talnora. prefix verify licensing with cmMarketKey, all others
    	// with marketKey.
    	return FOCAL.activity.getApplicationContext().getPackageName().startsWith("com.talnora.") ? Config.cmMarketKey : Config.marketKey;
    }
    
    @Override
    public byte[] getSALT() {
    	return Config.SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
    	return Config.getAlarmReceiverClassName();
    }
}
