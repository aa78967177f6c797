/*
 * Shows the code-set selection screen. On a fresh start it puts a SelectCodeSetFragment into the
 * content container, reusing one already registered under its tag. It also turns on the action
 * bar's up arrow, and tapping it just finishes this activity. Other screens call
 * performUpNavigation to come back here.
 */
package de.teltevia.armarkergenerator.codes;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import de.teltevia.armarkergenerator.R;

public class MainActivity extends SherlockFragmentActivity {

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Only on a fresh start; after recreation the fragment manager restores the fragment it
		// already holds.
		if (savedInstanceState == null) {
			FragmentTransaction fragTrans = getSupportFragmentManager().beginTransaction();
			fragTrans.replace(R.id.content, findOldInstanceOrNew(SelectCodeSetFragment.class, SelectCodeSetFragment.TAG), SelectCodeSetFragment.TAG);
			fragTrans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			fragTrans.commit();
		}
		
		// ActionBarSherlock's theme turns the native action bar on from API 14 (Ice Cream
		// Sandwich); below that, Honeycomb included, it supplies its own.
		if (Build.VERSION.SDK_INT > 13) { // native action bar on Ice Cream Sandwich and later
			getActionBar().setDisplayHomeAsUpEnabled(true);
		} else {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Returns the fragment registered under fragmentTag, else a new one from cls's no-argument
	 * constructor; if that fails, the exception is swallowed and null is returned.
	 */
	protected Fragment findOldInstanceOrNew(Class<? extends Fragment> cls, String fragmentTag) {
		Fragment oldFragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
		if (oldFragment == null) {
			try {
				oldFragment = cls.newInstance();
			} catch (InstantiationException | IllegalAccessException e) {
			}
		}
		return oldFragment;
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		invalidateOptionsMenu();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up from this screen just closes it rather than starting a parent activity.
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	static public void performUpNavigation(Activity activity) {
		Intent upIntent = new Intent(activity, MainActivity.class);
		// CLEAR_TOP brings an existing MainActivity forward and closes everything above it.
		upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(upIntent);
		activity.finish();
	}
}
