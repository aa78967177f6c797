/*
 * Stand-in for the ad service's banner view, compiled with the app in place of the ad SDK, which is
 * not rebuilt here. It is an empty view that can be inflated from a layout; it loads no ads and
 * makes no network calls.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Loads nothing: the stand-in shows only its placeholder background. */
	public void loadAd(AdRequest adRequest) {
	}

	/**
	 * Does nothing here; the SDK's destroy releases the view's ad resources.
	 */
	public void destroy() {
	}
}
