/*
 * Callback for connection state changes; newState is -1, ConnectivityManager.TYPE_WIFI or
 * TYPE_MOBILE.
 */
package de.teltevia.armarkergenerator;

public interface OnCurConStateChangeListener {
	public void onCurrentConnectionStateChanged(int newState);
}
