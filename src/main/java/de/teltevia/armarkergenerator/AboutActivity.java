/*
 * Shows the about screen with the installed version name and a button that opens the open source
 * licence list; the up arrow closes it. getPackageInfo is also used by the changelog and rating
 * dialogs, which key their stored flags on the version code it returns.
 */
package de.teltevia.armarkergenerator;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

public class AboutActivity extends SherlockFragmentActivity implements View.OnClickListener {
	public static final String EULA_TAG = "eula_dialog_fragment";
	
	private Button mOSLButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		mOSLButton = (Button) findViewById(R.id.about_open_source_licences);
		mOSLButton.setOnClickListener(this);
		
		PackageInfo packageInfo = getPackageInfo(this);
		
		((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version) + " " + (packageInfo != null ? packageInfo.versionName : "-"));
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public void onClick(View v) {
		if(v.equals(mOSLButton)){
			startActivity(new Intent(this, OSLActivity.class));
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		// The action bar's up arrow arrives as android.R.id.home, and finishing returns to the
		// previous screen instead of starting a new one.
		case android.R.id.home:
	        finish();
	        return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Returns null when the package manager cannot find this package, after printing the stack
	 * trace; onCreate then shows "-" in place of the version name.
	 */
	protected static PackageInfo getPackageInfo(Context mContext){
		PackageInfo packageInfo = null;
		try {
			packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return packageInfo;
	}
}
