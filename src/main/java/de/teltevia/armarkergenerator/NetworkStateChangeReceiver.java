/*
 * Recomputes the connection state on each broadcast it receives and hands it to AMGApplication,
 * which stores it and notifies the listeners.
 */
package de.teltevia.armarkergenerator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStateChangeReceiver extends BroadcastReceiver {
	
	private ConnectivityManager conMan;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The ConnectivityManager is fetched on the first broadcast and reused for later
		// broadcasts to this receiver instance.
		if (this.conMan == null) {
			this.conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		
		int newState = determineCurConState(conMan);
		AMGApplication.setCurrentConnection(newState);
	}
	
	/**
	 * Maps the active network to TYPE_MOBILE or TYPE_WIFI; no manager, no active network, or a
	 * network that is unavailable, not connected or of another type gives -1.
	 */
	public static int determineCurConState(ConnectivityManager conMan){
		int newState = -1;
		NetworkInfo activeNetInfo = null;
		boolean activeNetworkConnected = false;
		
		if(conMan != null){
			activeNetInfo = conMan.getActiveNetworkInfo();
			activeNetworkConnected = activeNetInfo != null && activeNetInfo.isAvailable() && activeNetInfo.isConnected();
		}
		
		if(activeNetworkConnected){
			switch (activeNetInfo.getType()) {
			case ConnectivityManager.TYPE_MOBILE:
				newState = ConnectivityManager.TYPE_MOBILE;
				break;
			case ConnectivityManager.TYPE_WIFI:
				newState = ConnectivityManager.TYPE_WIFI;
				break;
			default:
				break;
			}
		}
		
		return newState;
	}
}
