/*
 * Shows a banner ad panel that survives activity recreation and is hidden whenever there is no
 * WiFi or mobile connection. onCreateView inflates the panel and requests the ad once per
 * activity, and onPause and onResume detach and reattach it. onActivityCreated registers with
 * AMGApplication so that connection changes switch the fragment's visibility. onDestroy
 * unregisters and destroys the ad view.
 */
package de.teltevia.armarkergenerator;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

public class MyAdFragment extends SherlockFragment implements OnCurConStateChangeListener {
	/**
	 * Each instance has its own panel, inflated and loaded on the first onCreateView for its
	 * screen, so no finished or recreated screen is kept by it.
	 */
	private View adPanel = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the same instance, and so the same adPanel, when the activity is recreated after a
		// configuration change.
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The retained fragment comes back for a recreated screen: the old screen's panel goes.
		if(adPanel != null && adPanel.getContext() != getActivity()){
			getAdView().destroy();
			adPanel = null;
		}
		if(adPanel == null){
			adPanel = inflater.inflate(R.layout.fragment_ad_panel, container, false);
			
			AdView ads = null; 
			
			// A wrong view type or a missing ad_view is a layout error, and it is reported at once
			// as IllegalStateException.
			try {
				ads = (AdView) adPanel.findViewById(R.id.ad_view);
			} catch (ClassCastException e) {
				throw new IllegalStateException("The View with id \"ad_view\" is not an AdView.");
			}
			
			if(ads == null){
				throw new IllegalStateException("The View with id \"ad_panel\" does not contain a View with id \"ad_view\".");
			}
			
			AdRequest adRequest = new AdRequest();
			adRequest.addTestDevice("TEST_DEVICE_ID");
	        adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
	        
	    	// The ad loads only when the panel is first inflated; later onCreateView calls for the
	    	// same activity return the panel that is already loaded.
	    	ads.loadAd(adRequest);
		}
		
    	return adPanel;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		final View rootView = getView();
		
    	// A view can have only one parent. The panel is detached in onPause and re-attached
    	// here when it has none.
    	ViewGroup parent = (ViewGroup) adPanel.getParent();
    	
    	if(parent == null){
    		((ViewGroup) rootView).addView(adPanel);
    	}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		ViewGroup parent = (ViewGroup) adPanel.getParent();
    	
    	if(parent != null){
    		parent.removeView(adPanel);
    	}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Applying the current state right after registering sets the visibility without waiting
		// for the next connectivity broadcast.
		AMGApplication.registerCurConStateChangeListener(this);
		onCurrentConnectionStateChanged(AMGApplication.getCurrentConnection());
	}
	
	@Override
	public void onCurrentConnectionStateChanged(int newState) {
		View rootView = getView();
		
		// The view is null before onCreateView and after the view is destroyed; the change is then
		// skipped.
		if(rootView != null){
			if(AMGApplication.isConnectedState(newState)){
				rootView.setVisibility(View.VISIBLE);
			} else {
				// GONE, unlike INVISIBLE, also frees the space the panel takes in the layout.
				rootView.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering removes this fragment from the static listener list so it stops getting
		// callbacks.
		AMGApplication.unregisterCurConStateChangeListener(this);
		
		AdView adView = getAdView();
		
		if(adView != null){
			try {
				adView.destroy();
			} catch (Exception e) {
				
			}
		}
	}
	
	private AdView getAdView(){
		try {
			// The panel itself, as getView() is already null when onDestroy runs.
			return adPanel != null ? (AdView)adPanel.findViewById(R.id.ad_view) : null;
		} catch(ClassCastException e){
			throw new IllegalStateException("The View with id \"ad_view\" is not an AdView.");
		}
	}
	
	/**
	 * Returns TYPE_MOBILE or TYPE_WIFI for an available, connected active network of that type,
	 * and -1 otherwise, including for a null manager or a connected network of another type.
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
