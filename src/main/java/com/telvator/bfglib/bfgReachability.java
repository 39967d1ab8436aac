/*
 * Tracks network availability for the library in two ways. One is a one-shot scan of local
 * interfaces for a non-loopback IPv4 address. The other is a cached wifi flag and a per-type
 * availability map, filled once by start() and kept current by a connectivity broadcast receiver.
 * The receiver is registered in resume() and removed in pause(), so start() has to run before
 * either. Each change is forwarded to udidTracker and bfgAds, and changes in wifi availability
 * reach the game through its runnable, posted with bfgUtils.postRunnable.
 */
package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * All state is static, so one network view is shared by every caller.
 */
public class bfgReachability
{
    //----------------------------------------------------------------------------

    public static boolean isInternetReachable()
    {
        // only checks whether this device has a non-loopback IPv4 address, it does not
        // attempt to validate that any particular host can be reached
        String hostAddr = null;
        try
        {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements() && hostAddr == null;) 
            {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) 
                {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress()) 
                    {
                        hostAddr = inetAddress.getHostAddress();
                    }
                }
            }
        }
        catch (SocketException ex)
        {
            // A SocketException leaves hostAddr null, so the method reports no internet.
            Log.v("bfgReachability", "error, permissions android.permission.INTERNET and android.permission.ACCESS_NETWORK_STATE are missing from the manifest");
        }
        
        // True for any non-loopback IPv4 address, private LAN ones included; false when only
        // loopback or IPv6 addresses exist.
        boolean bInternet = (hostAddr != null && hostAddr.length() > 0);
        return bInternet;
    }
    
    
    //****************************************************************************

    private static boolean                      m_bWifiAvailable = false;
    /**
     * Created once by start(); it receives nothing until resume() registers it.
     */
    private static BroadcastReceiver            m_NetworkStateIntentReceiver = null;
    /**
     * Matches only CONNECTIVITY_ACTION broadcasts, and its being non-null is what makes start()
     * run its initial scan just once.
     */
    private static IntentFilter                 m_NetworkStateChangedFilter = null;
    /**
     * Maps a network type name to the availability last seen for it.
     */
    private static HashMap<String, Boolean>      m_AvailableNetworks;
    /**
     * Never run directly; it is posted when wifi is found available at start() or when wifi
     * availability changes later.
     */
    private static Runnable                     m_wifiStatusChangeRunnable = null;
  
    //----------------------------------------------------------------------------

    public static boolean isWifiAvailable()
    {
        // A cached value, false until start() sees an available wifi network; after that only the
        // receiver changes it.
        return m_bWifiAvailable;
    }
  
    //----------------------------------------------------------------------------

    public static void setWifiStatusChangeCallback(Runnable wifiStatusChangeRunnable)
    {
        // Replaces any earlier callback, and null turns notification off. Set it before start() to
        // get the initial wifi notice.
        m_wifiStatusChangeRunnable = wifiStatusChangeRunnable;
    }
  
    //----------------------------------------------------------------------------
  
    protected static void start()
    {
        // capture the current network connection status / only do this stuff once
        if (m_NetworkStateChangedFilter == null)
        {
            // create a filter for network connection state change notifications
            m_NetworkStateChangedFilter = new IntentFilter();
            m_NetworkStateChangedFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        
            // check for connected networks
            ConnectivityManager connectivityManager = (ConnectivityManager)bfgLib.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            // getAllNetworkInfo lists every network type the device supports, connected or not, so
            // each type gets a map entry and a log line.
            NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
            for (int i = 0; i < networkInfo.length; ++i)
            {
                String sNetworkType = networkInfo[i].getTypeName();
                boolean bAvailable = networkInfo[i].isAvailable();
                // If several wifi entries are listed, the last one sets the flag.
                if (networkInfo[i].getType() == ConnectivityManager.TYPE_WIFI) m_bWifiAvailable = bAvailable;
          
                try
                {
                    // A failure to record an entry is ignored, so the remaining networks are still
                    // scanned and logged.
                    m_AvailableNetworks.put(sNetworkType, bAvailable);
                }
                catch (Exception e)
                {
                    // can't track network?
                }

                Log.v("bfgReachability", sNetworkType + " network is " + (bAvailable ? "available" : "disconnected"));
            }
        
            // notify the game of changes to the wifi status
            if ((m_bWifiAvailable) && (m_wifiStatusChangeRunnable != null)) bfgUtils.postRunnable(m_wifiStatusChangeRunnable);
        }
      
        // install a receiver to capture changes to the network connection status  / only do this stuff once
        if (m_NetworkStateIntentReceiver == null)
        {
            // Built here but not registered: resume() registers it and pause() unregisters it.
            m_NetworkStateIntentReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    // check for actions registered
                    if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
                    {
                        // The extra describes only the one network whose state changed, not
                        // overall connectivity.
                        NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                        String sNetworkType = info.getTypeName();
                        boolean bAvailable = info.isAvailable();
                        // Saved so that the wifi callback fires only on a real change. For
                        // example, with wifi available, a mobile network dropping leaves the flag
                        // as it was and posts no callback.
                        boolean bWasWifiAvailable = m_bWifiAvailable;
                        if (info.getType() == ConnectivityManager.TYPE_WIFI) m_bWifiAvailable = bAvailable;
          
                        try
                        {
                            m_AvailableNetworks.put(sNetworkType, bAvailable);
                        }
                        catch (Exception e)
                        {
                            // can't track network?
                        }

                        Log.v("bfgReachability", sNetworkType + " network is now " + (bAvailable ? "available" : "disconnected"));
            
                        // Called for every network type with that network's availability, so a
                        // mobile drop passes false here even while wifi is up.
                        udidTracker.networkStateChanged(bAvailable);
                        bfgAds.networkStateChanged(bAvailable);
                        
                        // notify the game of changes to the wifi status
                        if ((m_bWifiAvailable != bWasWifiAvailable) && (m_wifiStatusChangeRunnable != null)) bfgUtils.postRunnable(m_wifiStatusChangeRunnable);
                    }
                }
            };
        }        
    }
    
    //----------------------------------------------------------------------------
    
    protected static void stop()
    {
    }
    
    //----------------------------------------------------------------------------

    protected static void pause()
    {
        // Pairs with resume(); while paused, this receiver does not see network changes.
        bfgLib.getActivity().unregisterReceiver(m_NetworkStateIntentReceiver);
    }

    //----------------------------------------------------------------------------
  
    protected static void resume()
    {
        // Registers on the activity with the filter created in start().
        bfgLib.getActivity().registerReceiver(m_NetworkStateIntentReceiver, m_NetworkStateChangedFilter);
    }

    //----------------------------------------------------------------------------
}
