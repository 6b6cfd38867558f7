/*
 * Waits for the network type named in the broadcast's extras to become connected. It then starts
 * the change-permission post and unregisters itself, so the post is sent only once per
 * registration.
 */
package com.lge.push.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

public class ConnectionMonitorOnRemove extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		Bundle b = intent.getExtras();
		// If the "networkType" extra is missing, Bundle.getInt gives 0.
		int networkType = b.getInt("networkType");
		NetworkInfo info = connectivityManager.getNetworkInfo(networkType);
		// getNetworkInfo returns null for a network type the device lacks.
		boolean isConnected = info != null && info.isConnected();
		
		if (isConnected) { 
			Log.i("APP_TAG", "Internet - CONNECTED");
			
			PostChangePermission changePermissionPost = new PostChangePermission();
			changePermissionPost.createAsyncPost();	
	
			// unregisterReceiver throws IllegalArgumentException unless this instance was
			// registered at runtime with registerReceiver.
			context.unregisterReceiver(this);
			
			} 
		
		}
	
	
}
