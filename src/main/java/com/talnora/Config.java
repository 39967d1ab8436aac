/*
 * Holds static build settings that other code reads: frame-rate control and logging switches, the
 * landscape lock, the purchase policy, a salt, market key strings, the expected download size in
 * bytes, and factories for the alarm receiver class name and the store bridge.
 */
package com.talnora;

import com.talnora.sideload.Google_Full_AlarmReceiver;

public final class Config 
{
	public static boolean controlFPS				= true;
	public static boolean logFPS					= false;
	public static boolean logHeap					= false;
	public static boolean landscapeOnly				= true;
	public static boolean allowPurchaseWithoutMarket = false;
	
	public static final byte[] SALT = new byte[] {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
	
	public static int downloadSize 					= 178305041;
	public static String cmMarketKey				= "YOUR_CM_MARKET_PUBLIC_KEY";
	public static String marketKey					= "YOUR_MARKET_PUBLIC_KEY";

	
	public static String getAlarmReceiverClassName() {
		return Google_Full_AlarmReceiver.class.getName();
	}
	
	/**
	 * Always returns null, so this configuration supplies no store bridge.
	 */
	public static final StoreBridge CreateStoreBridge() {
		return null;
	}
}
