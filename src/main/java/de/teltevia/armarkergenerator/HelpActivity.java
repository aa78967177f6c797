/*
 * Builds the help screen: a faded app logo and a help text with a sample marker image, rendered
 * off-screen, placed below it.
 */
package de.teltevia.armarkergenerator;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import de.teltevia.armarkergenerator.codes.MarkerView;

public class HelpActivity extends SherlockFragmentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		
        // Both branches set alpha 48 out of 255; setImageAlpha exists only from API 16, so older
        // devices use setAlpha(int).
        if (Build.VERSION.SDK_INT < 16) {
        	ImageView view = (ImageView) findViewById(R.id.help_app_logo);
        	view.setAlpha(48);
        }
        else {
        	ImageView view = (ImageView) findViewById(R.id.help_app_logo);
        	view.setImageAlpha(48);
        }
        
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		//Draw a marker
		MarkerView mv = new MarkerView(this);
		mv.setMarkerSize(6, 6, 30);
		mv.setCode("0x001122330408");
		mv.setDrawingCacheEnabled(true);
		
		// The MarkerView is never attached to a window, so it must be measured and laid out by
		// hand; without a size the drawing cache would be empty.
		mv.measure(mv.getSuggestedMinimumWidth(), mv.getSuggestedMinimumHeight());
		mv.layout(0, 0, mv.getMeasuredWidth(), mv.getMeasuredHeight());
		mv.buildDrawingCache(true);
		
		// The bitmap is copied because disabling the drawing cache below discards the cached
		// bitmap.
		Bitmap bmp = Bitmap.createBitmap(mv.getDrawingCache());
		
		mv.setDrawingCacheEnabled(false);
		
		BitmapDrawable bmpDrawable = new BitmapDrawable(getResources(), bmp);
		
		((TextView) findViewById(R.id.help_textview)).setCompoundDrawablesWithIntrinsicBounds(null, null, null, bmpDrawable);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
	        finish();
	        return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
