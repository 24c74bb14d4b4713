/*
 * Shared constants and static helpers for the whole app. It defines tab indices and the download
 * folder under external storage. A visibility flag is set only by the download screen's resume and
 * pause hooks. A connectivity check and a host check for typed URLs complete it.
 */
package com.taldatia;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;

public class App extends Application {

	public static final int TAB_BROWSE = 0;
	public static final int TAB_LIBRARY = 1;
	
	public static final String DOWNLOAD_DIR = "RenbeRia";
	
	/**
	 * Starts false and stays false until the first downloadActivityResumed call.
	 */
	private static boolean downloadActivityVisible; 
	
	public static boolean isDownloadActivityVisible(){
		return downloadActivityVisible;
	}
	
	public static void downloadActivityResumed(){
		downloadActivityVisible = true;
	}
	public static void downloadActivityPaused(){
		downloadActivityVisible = false;
	}
	
	public static final String getDownloadDirectoryPath(){
		// The folder name is appended to the external storage root, so a root of /sdcard yields
		// /sdcard/RenbeRia.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + DOWNLOAD_DIR;
	}
	
	public static boolean checkOnlineState(Context c){
		ConnectivityManager CManager =(ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
	
		NetworkInfo NInfo = CManager.getActiveNetworkInfo();
		// There is no active network when the info is null, and a connection still being set up
		// already counts as online.
		return (NInfo != null && NInfo.isConnectedOrConnecting());
	}
	
	public static boolean isValidDomain(String url){
	    String result = null;
	    URI uri;
	    try {	    
	        uri = new URI(url);
	        result = uri.getHost();
	    } catch (URISyntaxException e) {
	        return false;
	    }
	    // Text with no host part, such as a bare word, is no domain.
	    if (result == null) {
	    	return false;
	    }
	    Log.d("Domain", result);
	    return true;
	}

}
