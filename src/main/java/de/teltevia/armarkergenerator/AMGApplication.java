/*
 * Holds the process-wide connection state and passes changes on to listeners. onCreate reads the
 * starting state from the ConnectivityManager and creates the lock and the listener list, so the
 * static methods rely on it having run first. NetworkStateChangeReceiver pushes new states through
 * setCurrentConnection, which stores the value under the lock and then calls each registered
 * listener with it.
 */
package de.teltevia.armarkergenerator;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import java.util.ArrayList;

public class AMGApplication extends Application {
	private static Object mLock;
	private static ArrayList<OnCurConStateChangeListener> mListeners;
	
	/**
	 * Holds -1 when no network is connected, otherwise ConnectivityManager.TYPE_WIFI or
	 * TYPE_MOBILE.
	 */
	private static int curCon;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		mLock = new Object();
		curCon = NetworkStateChangeReceiver.determineCurConState((ConnectivityManager) getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE));
		mListeners = new ArrayList<OnCurConStateChangeListener>();
	}
	
	/**
	 * Registering the same listener twice has no effect.
	 */
	public static void registerCurConStateChangeListener(OnCurConStateChangeListener newListener){
		if(!mListeners.contains(newListener)){
			mListeners.add(newListener);
		}
	}
	
	public static void unregisterCurConStateChangeListener(OnCurConStateChangeListener listener){
		if(mListeners.contains(listener)){
			mListeners.remove(listener);
		}
	}
	
	public static boolean isCurrentlyConnected(){
		return isConnectedState(getCurrentConnection());
	}
	
	/**
	 * -1 and any other network type count as not connected.
	 */
	public static boolean isConnectedState(int currentState){
		return currentState == ConnectivityManager.TYPE_WIFI || currentState == ConnectivityManager.TYPE_MOBILE;
	}
	
	public static int getCurrentConnection(){
		synchronized (mLock) {
			return curCon;
		}
	}
	
	protected static void setCurrentConnection(int newState){
		synchronized (mLock) {
			curCon = newState;
		}
		
		for(OnCurConStateChangeListener listener : mListeners){
			listener.onCurrentConnectionStateChanged(newState);
		}
	}
}
