/*
 * Asks the user to rate the app after enough calls, keeping counters and flags in a private
 * preferences file. The first call for each version code only resets a countdown and marks the
 * version as seen. Later calls count it down to 0 and then show the dialog, unless the user has
 * rated, declined for good, or chose later less than 1800 minutes ago.
 */
package de.teltevia.armarkergenerator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.KeyEvent;

public class RateMeDialog {
	private static String RATE_UPDATE = "rate_update_";
	private static String RATE_PREFERENCES = "rate";
	
	private static String RATE_COUNTER = "rate_count";
	private static String RATE_ALREADY_DONE = "rate_voted";
	private static String RATE_ASK_NOT_AGAIN = "rate_not_again";
	private static String RATE_TIMED = "rate_timed";
	private static String RATE_TIMESTAMP = "rate_timestamp";
	
	/**
	 * The number of calls skipped after a version's first call: with 20, call 1 resets, calls 2 to
	 * 21 count down from 20 to 0, and the dialog first appears on call 22.
	 */
	private static final int rateCounter = 20;
	
	public static void show(final Activity mActivity){
		PackageInfo packageInfo = AboutActivity.getPackageInfo(mActivity);
		
		SharedPreferences prefs = mActivity.getSharedPreferences(RATE_PREFERENCES, Activity.MODE_PRIVATE);
		
		String rate_key = RATE_UPDATE + packageInfo.versionCode;
		boolean showVal = prefs.getBoolean(rate_key, true);
		
		// A new version code restarts the countdown, but the rated and never-again flags carry
		// over between versions.
		if(showVal){
			setPrefVal(prefs, RATE_COUNTER, rateCounter);
			setPrefVal(prefs, rate_key, false);
		} else {
			boolean alreadyRated = prefs.getBoolean(RATE_ALREADY_DONE, false);
			boolean askNotAgain = prefs.getBoolean(RATE_ASK_NOT_AGAIN, false);
			
			if(alreadyRated || askNotAgain){
				return;
			}
			
			int counter = prefs.getInt(RATE_COUNTER, rateCounter);
			
			if(counter != 0){
				setPrefVal(prefs, RATE_COUNTER, counter - 1);
				return;
			} else {
				boolean timedVal = prefs.getBoolean(RATE_TIMED, false);
				
				if(timedVal){
					// Example: "later" pressed at minute 100000 blocks the dialog until minute
					// 101800; the timed flag stays set, so after that the dialog shows on every
					// call until a button is pressed again.
					long timestamp = prefs.getLong(RATE_TIMESTAMP, 0);
					
					// timestamps are in minutes; wait 1800 minutes after "later"
					if(timestamp > System.currentTimeMillis() / 60000 - 1800){
						return;
					}
				}
			}
			
			showAlertDialog(mActivity, prefs);
		}
	}
	
	/**
	 * Each overload writes one value with a synchronous commit; the long overload stores the
	 * minute timestamps.
	 */
	private static void setPrefVal(SharedPreferences prefs, String key, long l){
		prefs.edit().putLong(key, l).commit();
	}
	
	private static void setPrefVal(SharedPreferences prefs, String key, int i){
		prefs.edit().putInt(key, i).commit();
	}
	
	private static void setPrefVal(SharedPreferences prefs, String key, boolean b){
		prefs.edit().putBoolean(key, b).commit();
	}
	
	private static void showAlertDialog(final Activity mActivity, final SharedPreferences prefs){
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
		.setIcon(R.drawable.ic_action_about)
		.setTitle(R.string.rate_title)
		.setMessage(R.string.rate_message)
		.setCancelable(false)
		.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return keyCode != KeyEvent.KEYCODE_MENU;
			}
		})
		
		.setPositiveButton(R.string.rate_posBut, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setPrefVal(prefs, RATE_ALREADY_DONE, true);
				
				// Marks the app as rated, then opens the market details page for this package
				// through an ACTION_VIEW intent.
				Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=de.teltevia.armarkergenerator"));
				mActivity.startActivity(goToMarket);
			}
		})
		
		.setNeutralButton(R.string.rate_neutBut, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setPrefVal(prefs, RATE_TIMED, true);
				setPrefVal(prefs, RATE_TIMESTAMP, System.currentTimeMillis() / 60000);
			}
		})
		
		.setNegativeButton(R.string.rate_negBut, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setPrefVal(prefs, RATE_ASK_NOT_AGAIN, true);
			}
		});
		
		builder.show();
	}
}
