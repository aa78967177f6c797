/*
 * Shows EditCodeSetFragment on its own screen in portrait and passes the intent's extras on as the
 * fragment's arguments. In landscape it closes at once. Up in the action bar is routed to
 * MainActivity.performUpNavigation.
 */
package de.teltevia.armarkergenerator.codes;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.teltevia.armarkergenerator.R;

public class EditCodeSetActivity extends SherlockFragmentActivity {
	@TargetApi(11)
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Landscape counts as dual pane here, and finishing before setContentView means no
        // fragment is ever created.
        if (isDualPane()) {	//no dual view
        	finish();
        	return;
        }
        // The native action bar is used from API 14 on, otherwise the Sherlock support bar.
        if (Build.VERSION.SDK_INT > 13)
        	getActionBar().setDisplayHomeAsUpEnabled(true);
        else
        	this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
		setContentView(R.layout.activity_main);
		// This runs only on first creation, because after recreation the fragment manager restores
		// the fragment, and adding it again would duplicate it.
		if (savedInstanceState == null) {
			EditCodeSetFragment listFragment = new EditCodeSetFragment();
			listFragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction()
					.add(R.id.content, listFragment).commit();
		}

	}

	private boolean isDualPane() {
		return this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		if(!isDualPane()) {
			MenuItem editMenu = menu.findItem(R.id.menu_new_code_editor);
			// The menu is inflated only if its item is missing, so repeated calls don't add
			// duplicate entries.
			if(editMenu == null) {
				this.getSupportMenuInflater().inflate(R.menu.activity_edit_code_set, menu);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up button selected, navigate up one level
                MainActivity.performUpNavigation(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
	}
}
