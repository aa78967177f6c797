/*
 * Stand-in for the ad service's request, compiled with the app in place of the ad SDK, which is not
 * rebuilt here. It carries nothing: the stand-in AdView loads no ads.
 */
package com.google.ads;

public class AdRequest {
	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	/**
	 * Ignores the device, unlike the SDK, which records it.
	 */
	public AdRequest addTestDevice(String testDevice) {
		return this;
	}
}
