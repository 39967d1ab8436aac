package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

/**
 * Static helpers shared by bfgLib; dialog, receiver and download database state live in static
 * fields, so only one of each exists at a time.
 */
public class bfgUtils
{
	private static Handler m_eventHandler = null;
	static AlertDialog m_Dialog = null;
	private static boolean m_bDialogInterrupted = false;
	static int m_nQuestionResult = -1;
	private static DownloadReceiver m_downloadReceiver = null;
	private static bfgDownloadDb m_downloadDb = null;

	/**
	 * Extracts an asset to a file.
	 * @param sSrcAssetFilename
	 * @param sDstFilename
	 * @return true if successful
	 */
	public static boolean extractAsset( String sSrcAssetFilename, String sDstFilename )
	{
		boolean bSuccess = false;
		try 
		{
			final InputStream is = bfgLib.getAssetManager().open(sSrcAssetFilename);
			File of = new File( sDstFilename );
			FileOutputStream os = new FileOutputStream(of);
			
			// Copies in 64 KB chunks; a read error mid-copy ends the loop and the method reports
			// failure, leaving a partial file.
			byte [] cbArray = new byte [ 65536 ];
			int nReadBytes;
			boolean bCopied = true;
			try 
			{
				while ( ( nReadBytes = is.read( cbArray ) ) > 0 )
				{
					os.write(cbArray, 0, nReadBytes);
				}
			} 
			catch (IOException e) 
			{
				bCopied = false;
			}
			
			os.close();
			is.close();
			// Reached only when opening, closing and creating the output succeeded; errors there,
			// like a failed copy, leave the result false.
			bSuccess = bCopied;
		} 
		catch (Exception e) 
		{
			/* do nothing */
		}
		
		return bSuccess;
	}
	
	/** 
	 * Reads a json file from assets 
	 * @param sSrcAssetFilename
	 * @return a new JSONObject instance, or null if the file is not found or doesn't contain valid json
	 */
	public static JSONObject readJsonFromAsset( String sSrcAssetFilename )
	{
		AssetManager assetManager = bfgLib.getAssetManager();
		String sConfig;
		
		try 
		{
			final InputStream is = assetManager.open(sSrcAssetFilename);
			
			byte [] cbArray = new byte [ 65536 ];
			int nReadBytes;
			// The chunks are gathered and decoded at once, so a multi-byte UTF-8 character split
			// across a 64 KB boundary stays whole.
			ByteArrayOutputStream cBytes = new ByteArrayOutputStream();
			sConfig = "";
			while ( ( nReadBytes = is.read( cbArray ) ) > 0 )
			{
				cBytes.write( cbArray, 0, nReadBytes );
			}
			try 
			{
				sConfig = cBytes.toString( "UTF-8" );
			} 
			catch (UnsupportedEncodingException e) 
			{
				/* do nothing, this will never happen. */
			}
			is.close();
		} 
		catch (IOException e) 
		{
			Log.v( "bfgUtils", "Error reading json asset " + sSrcAssetFilename + ": " + e.toString() );
			// An empty string makes the JSONObject constructor throw, so an unreadable asset ends
			// up returning null.
			sConfig = "";
		}

		JSONObject jsonObject = null;
		try
		{
			jsonObject = new JSONObject ( sConfig );
		}
		catch (Exception e)
		{
			Log.v( "bfgUtils", "Error parsing json asset " + sSrcAssetFilename + ": " + e.toString() );
		}

		return jsonObject;
	}
	
	 /**
	 * Reads a specific json file from a zip file
	 * @param sZipFilename
	 * @param sJsonFilename
	 * @return a new JSONObject instance, or null if the file is not found or doesn't contain valid json
	 */
	public static JSONObject readJsonFromZip( String sZipFilename, String sJsonFilename )
	{
		String sConfig;
		ZipFile zipFile;
		try 
		{
			zipFile = new ZipFile( sZipFilename );
			ZipEntry zipEntry = zipFile.getEntry( sJsonFilename );
			// A missing entry is read as an unreadable file.
			if ( zipEntry == null )
			{
				zipFile.close();
				throw new FileNotFoundException( sJsonFilename );
			}
			// getSize() returns -1 when the size is unknown, which would make the array allocation
			// throw; entries over 2 GB would not fit the int cast.
			int nTotalBytes = (int) zipEntry.getSize();
			InputStream is = zipFile.getInputStream(zipEntry);
			byte [] cBytes = new byte [ nTotalBytes ];
			// a single read() may return only part of the entry
			int nOffset = 0;
			while ( nOffset < nTotalBytes )
			{
				int nReadBytes = is.read( cBytes, nOffset, nTotalBytes - nOffset );
				// Stops early if the stream ends before the declared size; the remaining bytes
				// stay zero.
				if ( nReadBytes <= 0 )
				{
					break;
				}
				nOffset += nReadBytes;
			}
			// closing the zip file also closes the entry's stream
			zipFile.close();
			sConfig = "";
			try 
			{
				sConfig = new String ( cBytes, "UTF-8" );
			} 
			catch (UnsupportedEncodingException e) 
			{
				/* do nothing, this will never happen. */
			}
		} 
		catch (IOException e) 
		{
			Log.v( "bfgUtils", "error reading json from zip: " + e.toString() );
			sConfig = "";
		}
		
		JSONObject jsonObject;
		try
		{
			jsonObject = new JSONObject ( sConfig );
		}
		catch (Exception e)
		{
			Log.v( "bfgUtils", "error creating json object: " + e.toString() );
			jsonObject = null;
		}
		return jsonObject;

		
	}
	
	/**
	 * Reads a bitmap from a file inside a zip file.
	 * @param sZipFilename
	 * @param sBitmapFilename
	 * @return A new Bitmap, or null if the file could not be found or read.
	 */
	public static Bitmap readBitmapFromZip( String sZipFilename, String sBitmapFilename )
	{
		Bitmap bitmap;
		
		try
		{
			ZipFile zipFile = new ZipFile( sZipFilename );
			ZipEntry zipEntry = zipFile.getEntry( sBitmapFilename );
			InputStream is = zipFile.getInputStream(zipEntry);
			// decodeStream returns null for data it cannot decode, so null covers both missing and
			// unreadable images.
			bitmap = BitmapFactory.decodeStream(new BufferedInputStream(is));
			zipFile.close();
		}
		catch (Exception e)
		{
			Log.v( "bfgUtils", "error reading bitmap " + sBitmapFilename + " from " + sZipFilename + ": " + e.toString() );
			bitmap = null;
		}
		
		return bitmap;
	}

	/**
	 * Returns the device language; currently always English.
	 * @return 2-character language code
	 */
	public static String getDeviceLanguage()
	{
		return "en";
	}

	/**
	 * Shows an alert popup with the given caption and body
	 * @param sCaption
	 * @param sBody
	 */
	public static void showAlertPopup(String sCaption, String sBody)
	{
		final Activity activity = bfgLib.getActivity();
		// Reset so that resume() may dismiss this new dialog once.
		m_bDialogInterrupted = false;
		
		// Without an activity the call returns immediately and shows nothing.
		if ( activity != null )
		{
			// A semaphore is used to block the calling thread until the user finally clicks "ok" in the
			// dialog. When that happens, the UI thread calls release(), and the calling thread
			// returns from acquire().
			final Semaphore semBlock = new Semaphore ( 0, true );
	
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					AlertDialog.Builder alertbox = new AlertDialog.Builder(activity);
					alertbox.setTitle(sCaption);
					alertbox.setMessage(sBody);
					alertbox.setNeutralButton("Ok", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							// Unblock the waiting thread.
							semBlock.release();
						}
					});
					// Back, or resume() dismissing the dialog, unblocks the waiting thread too.
					alertbox.setOnDismissListener(new DialogInterface.OnDismissListener() 
					{
						public void onDismiss(DialogInterface dialog) 
						{
							semBlock.release();
						}
					});
					m_Dialog = alertbox.show();
				}
	
			});
	
		
			try 
			{
				// Wait for the user to finish with the dialog
				semBlock.acquire();
			} 
			catch (InterruptedException e) 
			{
			}
		
			m_Dialog = null;
			m_bDialogInterrupted = false;
		}
	
	}

	/**
	 * Shows a popup alert with the given caption and given list of choices 
	 * @param sCaption
	 * @param asChoices
	 * @return 0-based index of the choice selected by the user, or -1 if none was selected
	 */
	public static int showQuestionPopup(String sCaption, String[] asChoices)
	{
		final Activity activity = bfgLib.getActivity();
		m_bDialogInterrupted = false;
		// Stays -1 if there is no activity or the wait is interrupted before a choice is made.
		m_nQuestionResult = -1;
		
		if ( activity != null )
		{
			// A semaphore is used to block the calling thread until the user picks a choice in the
			// dialog. When that happens, the UI thread calls release(), and the calling thread
			// returns from acquire().
			final Semaphore semBlock = new Semaphore ( 0, true );
	
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					AlertDialog.Builder alertbox = new AlertDialog.Builder(activity);
					// Not cancelable so back cannot dismiss it without a choice, which would leave
					// the caller blocked.
					alertbox.setCancelable(false);
					alertbox.setTitle(sCaption);
					alertbox.setItems(asChoices, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							// Store the choice and unblock the waiting thread.
							m_nQuestionResult = which;
							semBlock.release();
						}
					});
					// Dismissed by resume(), the dialog unblocks the waiting thread with no choice.
					alertbox.setOnDismissListener(new DialogInterface.OnDismissListener() 
					{
						public void onDismiss(DialogInterface dialog) 
						{
							semBlock.release();
						}
					});
					// Kept so resume() can dismiss it.
					m_Dialog = alertbox.create();
					m_Dialog.show();
				}
	
			});
	
		
			try 
			{
				// Wait for the user to finish with the dialog
				semBlock.acquire();
			} 
			catch (InterruptedException e) 
			{
			}
		
			m_Dialog = null;
			m_bDialogInterrupted = false;
		}
	
		return m_nQuestionResult;
	}

	
	/**
	 * Allows the game thread to post a Runnable to be executed on the UI thread.
	 * @param r
	 */
	public static void postRunnable( Runnable r )
	{
		// Runnables posted while no activity exists are dropped, not queued.
		Activity activity = bfgLib.getActivity();
		if ( activity != null )
		{
			activity.runOnUiThread( r );
		}
	}
	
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
		// Receiver and database are only held while in the foreground; resume() recreates both, so
		// pause must release them to avoid a leaked receiver.
		if ( m_downloadReceiver != null ) 
		{
			bfgLib.getActivity().unregisterReceiver( m_downloadReceiver );
			m_downloadReceiver = null;
		}
		if ( m_downloadDb != null ) 
		{
			m_downloadDb.close();
			m_downloadDb = null;
		}
	}

	// called by bfgLib when the activity comes back into the foreground
	protected static void resume()
	{
		// The flag limits this to one dismissal per dialog; showAlertPopup and showQuestionPopup
		// reset it when a new dialog starts.
		if ( ( m_Dialog != null ) && ( m_bDialogInterrupted == false ) )
		{
			Log.v( "bfgUtils", "game resumed, dismissing dialog" );
			m_Dialog.dismiss();
			m_bDialogInterrupted = true;
		}
		
		// bfgUtils keeps a single registered receiver and a single bfgDownloadDb instance that are
		// used to monitor the status of downloads for bfgAds and the game.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction( "com.telvator.bfglib.bfgDownloadService.NOTIFY" );
		m_downloadReceiver = new DownloadReceiver();
		bfgLib.getActivity().registerReceiver( m_downloadReceiver, intentFilter );

		m_downloadDb = new bfgDownloadDb( bfgLib.getActivity() );
		m_downloadDb.open();

		// pick up any status changes that happened while the activity was in the background;
		// later changes arrive through the receiver.
		checkDownloads();
	}
	
	/**
	 * Returns false without starting anything unless Wi-Fi is available; bResume is passed to the
	 * service as the string "yes" or "no".
	 */
	protected static boolean beginDownload( String sUrl, String sFilename, boolean bResume, String sComponent )
	{
		boolean bResult;
		if ( bfgReachability.isWifiAvailable() )
		{
			Intent intent = new Intent( bfgLib.getActivity(), bfgDownloadService.class );
			intent.putExtra( "url", sUrl );
			intent.putExtra( "filename", sFilename );
			intent.putExtra( "component", sComponent );
			intent.putExtra( "resume", bResume ? "yes" : "no" );
			bfgLib.getActivity().startService( intent );
			bResult = true;
		}
		else
		{
			bResult = false;
		}
		
		return bResult;
	}
	
	/**
	 * Null while the activity is paused.
	 */
	static bfgDownloadDb getDownloadDb()
	{
		return m_downloadDb;
	}
	
	/**
	 * Passes the status of each tracked download to the component that requested it,
	 * and removes entries whose status is neither -1 nor 0 from the download database.
	 */
	private static void checkDownloads()
	{
		// Does nothing while paused, since the database is closed then.
		if ( m_downloadDb != null )
		{
			ArrayList<String> asUrls = m_downloadDb.getDownloads();
			int nDownloads = asUrls.size();
			for ( int i = 0; i < nDownloads; i++ )
			{
				String sUrl = asUrls.get( i );
				int nStatus = m_downloadDb.getDownloadStatus( sUrl );
				// Status -1 entries are skipped entirely and kept; status 0 is dispatched but also
				// kept.
				if ( nStatus != bfgDownload.DOWNLOAD_STATUS_UNLISTED )
				{
					// get download's component and let that subsystem act on it
					String sComponent = m_downloadDb.getDownloadComponent( sUrl );
					// Components other than "bfgAds" and "game" get no callback, but non-zero
					// entries are still removed below.
					if ( sComponent.equals( "bfgAds" ) )
					{
						String sFilename = m_downloadDb.getDownloadFilename( sUrl );
						int nDownloadedSize = m_downloadDb.getDownloadSize( sUrl );
						bfgAds.downloadStateChanged( sUrl, sFilename, nStatus, nDownloadedSize );
					}
					else if ( sComponent.equals( "game" ) )
					{
						bfgDownload.downloadStatusChanged();
					}
				
					if ( nStatus != bfgDownload.DOWNLOAD_STATUS_IN_PROGRESS )
					{
						// entries with status 0 stay in the database; the rest stop getting status updates.
						m_downloadDb.removeDownload( sUrl );
					}
				}
			}
		}
	}
	
	/**
	 * The purpose of this BroadcastReceiver is to allow download progress to be dispatched onto the main thread.
	 */
	private static class DownloadReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// check all download requests to see if their status has changed
			String sAction = intent.getAction();
			// The filter registers only this action; the check guards against other intents
			// delivered to the receiver.
			if ( sAction != null ) 
			{
				if ( sAction.equals( "com.telvator.bfglib.bfgDownloadService.NOTIFY" ) ) 
				{
					checkDownloads();
				}
			}
		}

	}
}
