/*
 * Shows a changelog alert once for each app version the user has not yet confirmed, and keeps the
 * confirmations in a private preferences file.
 */
package de.teltevia.armarkergenerator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;

public class ChangelogDialog {
	private static final String CHANGELOG_UPDATE = "changelog_";
	private static final String CHANGELOG_PREFERENCES = "amg_changelog";
	
	public static void show(Activity mActivity){
		final SharedPreferences preferences = mActivity.getSharedPreferences(ChangelogDialog.CHANGELOG_PREFERENCES, Activity.MODE_PRIVATE);
		
		PackageInfo packageInfo = AboutActivity.getPackageInfo(mActivity);
		
		// There is one flag per version code, so version code 7 uses key "changelog_7"; a missing
		// key reads as true, meaning the changelog has not been shown yet.
		final String changeLog_key = ChangelogDialog.CHANGELOG_UPDATE + packageInfo.versionCode;
		boolean showVal = preferences.getBoolean(changeLog_key, true);
		
		if(showVal){
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
			.setIcon(R.drawable.ic_action_about)
			.setTitle(R.string.changelog_title)
			.setMessage(R.string.changelog_message)
			.setCancelable(false)
			.setOnKeyListener(new DialogInterface.OnKeyListener() {
				// Returning true consumes every key except MENU, so BACK cannot close the dialog;
				// with setCancelable(false), only the OK button dismisses it.
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					return keyCode != KeyEvent.KEYCODE_MENU;
				}
			})
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The flag is written only here, so a dialog that goes away without OK appears
					// again on the next call.
					preferences.edit().putBoolean(changeLog_key, false).commit();
				}
			});
			
			builder.show();
		}
		
		
	}
}
