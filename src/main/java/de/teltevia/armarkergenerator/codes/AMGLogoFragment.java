/*
 * Builds a view in code that shows the app's long icon, faint and centered, in a frame sized from
 * the screen width.
 */
package de.teltevia.armarkergenerator.codes;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragment;

import de.teltevia.armarkergenerator.R;

public class AMGLogoFragment extends SherlockFragment {
	public static final String TAG = "tag_amg_logo_fragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // With no parent container, no view is returned, so the fragment adds nothing to the
        // layout.
        if (container == null)
        	return null;
        
        Activity activity = this.getActivity();
        FrameLayout fl = new FrameLayout(activity);
        
        ImageView iv = new ImageView(activity);
        iv.setAdjustViewBounds(true);
        iv.setImageResource(R.drawable.armarkergenerator_icon_long);
        // setImageAlpha exists from API 16 on, so older devices use setAlpha; both take 0–255, so
        // 96 is about 38% opacity.
        if(Build.VERSION.SDK_INT > 15)
        	iv.setImageAlpha(96);
        else
        	iv.setAlpha(96);
        // The box is square at a quarter of the screen width (a 1080 px screen gives 270×270), and
        // adjustViewBounds keeps the image's aspect ratio inside it.
        int width = this.getResources().getDisplayMetrics().widthPixels / 4;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, width);
        params.gravity = Gravity.CENTER;
        iv.setLayoutParams(params);
        fl.addView(iv);
        
        return fl;
    }
}
