package de.teltevia.armarkergenerator;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.teltevia.armarkergenerator.codes.MainActivity;

/**
 * Start screen whose buttons are sized and placed as fractions of the background image, so they
 * follow the artwork at any screen size.
 */
public class StartScreenActivity extends Activity implements View.OnClickListener {
    
	/*
	 * ############# Variables for upper left button #############
	 */
	public static float tl_margin_left = 0.1f;	//in percent, relative to the width from the left border
	public static float tl_margin_top = 0.1f;	//in percent, relative to the height from the top border
	/**
	 * updateButtons multiplies each fraction by the background's measured size. For example, 0.28
	 * of a 1000 px wide background gives a 280 px wide button.
	 */
	public static float tl_width = 0.28f;	//in percent, relative to the total width
	public static float tl_height = 0.34f;	//in percent, relative to the total height

	/*
	 * ############# Variables for upper right button #############
	 */
	public static float tr_margin_right = 0.08f;	//in percent, relative to the width from the right border
	public static float tr_margin_top = 0.08f;	//in percent, relative to the height from the top border
	public static float tr_width = 0.32f;	//in percent, relative to the total width
	public static float tr_height = 0.28f;	//in percent, relative to the total height

	/*
	 * ############# Variables for lower left button #############
	 */
	public static float bl_margin_left = 0.12f;	//in percent, relative to the width from the left border
	public static float bl_margin_bottom = 0.10f;	//in percent, relative to the height from the bottom border
	public static float bl_width = 0.30f;	//in percent, relative to the total width
	public static float bl_height = 0.24f;	//in percent, relative to the total height

	/*
	 * ############# Variables for lower right button #############
	 */
	public static float br_margin_right = 0.14f;	//in percent, relative to the width from the right border
	public static float br_margin_bottom = 0.12f;	//in percent, relative to the height from the bottom border
	public static float br_width = 0.28f;	//in percent, relative to the total width
	public static float br_height = 0.18f;	//in percent, relative to the total height
    
    private ImageView startscreenBackground;
    private Button buttonStart, buttonRate, buttonMore, buttonFeedback, buttonAbout, buttonHelp;
    
    /**
     * Starts one full parent width to the left and ends at the view's own position. The mi and ri
     * variants start one parent size below and to the right, and the lo, mo and ro variants play
     * the same moves outward.
     */
    private final TranslateAnimation tAnimli = new TranslateAnimation(
    		Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
    		Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
    private final TranslateAnimation tAnimlo = new TranslateAnimation(
    		Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
    		Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
    private final TranslateAnimation tAnimmi = new TranslateAnimation(
    		Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
    		Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
    private final TranslateAnimation tAnimmo = new TranslateAnimation(
    		Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
    		Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f);
    private final TranslateAnimation tAnimri = new TranslateAnimation(
    		Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
    		Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
    private final TranslateAnimation tAnimro = new TranslateAnimation(
    		Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f,
    		Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
    
    /**
     * True while Feedback, About and Help are visible; only toggleMoreButtons flips it.
     */
    private boolean areMoreButtonsShown = false;
    
    @TargetApi(11)
	@Override
    protected void onCreate(final Bundle savedInstanceState) {
       	ChangelogDialog.show(this);
       	RateMeDialog.show(this);

    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_screen);
        startscreenBackground = (ImageView) findViewById(R.id.startscreen_background);
        buttonStart = (Button) findViewById(R.id.buttonStart);
        buttonRate = (Button) findViewById(R.id.buttonRate);
        buttonMore = (Button) findViewById(R.id.buttonMore);
        buttonFeedback = (Button) findViewById(R.id.buttonFeedback);
        buttonAbout = (Button) findViewById(R.id.buttonAbout);
        buttonHelp = (Button) findViewById(R.id.buttonHelp);
    	
        buttonStart.setOnClickListener(this);
        buttonRate.setOnClickListener(this);
        buttonMore.setOnClickListener(this);
        buttonFeedback.setOnClickListener(this);
        buttonAbout.setOnClickListener(this);
        buttonHelp.setOnClickListener(this);
        
        // getActionBar exists only from API 11 on, and the Sherlock theme gives a native action bar
        // only from API 14 on; below that there is none to hide.
        if (Build.VERSION.SDK_INT > 13)
			getActionBar().hide();

    	// Initialize Animation Stuff, it won't change so it can be initialized here:
    	
		tAnimli.setDuration(500);
		tAnimlo.setDuration(500);
		tAnimmi.setDuration(500);
		tAnimmo.setDuration(500);
		tAnimri.setDuration(500);
		tAnimro.setDuration(500);

		// With factor 2.0 the easing is stronger than the default. Incoming slides decelerate into
		// place and outgoing slides accelerate away.
		AccelerateInterpolator accInt = new AccelerateInterpolator(2.0f);
		DecelerateInterpolator decInt = new DecelerateInterpolator(2.0f);
		
		tAnimli.setInterpolator(decInt);
		tAnimlo.setInterpolator(accInt);

		tAnimmi.setInterpolator(decInt);
		tAnimmo.setInterpolator(accInt);

		tAnimri.setInterpolator(decInt);
		tAnimro.setInterpolator(accInt);
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
    	super.onWindowFocusChanged(hasFocus);
    	// Views have no size before layout, so widths read in onCreate would be 0. This runs on
    	// every focus change and recomputes all button params each time.
    	updateButtons();
    	
    }
    //helper function to calculate the buttons' size and position, based on the background's size
	private void updateButtons()
    {
    	RelativeLayout.LayoutParams params = null;
    	// Before layout both values are 0, so every button would get size 0.
    	int actualWidth = startscreenBackground.getWidth();
		int actualHeight = startscreenBackground.getHeight();
    	
    	int margin_left = 0;
    	int margin_top = 0;
    	int width = 0;
    	int height = 0;
    	int margin_right = 0;
    	int margin_bottom = 0;
    	
    	//calculating params for the first button
    	width = (int)(tl_width*actualWidth);
    	height = (int)(tl_height*actualHeight);
    	margin_left = (int)(tl_margin_left*actualWidth);
    	margin_top = (int)(tl_margin_top*actualHeight);
    	margin_right = 0;
    	margin_bottom = 0;
    	// Because of the ALIGN rules, margins count from the background's edges, not from the
    	// parent's.
    	params = new RelativeLayout.LayoutParams(width, height);
    	params.setMargins(margin_left, margin_top, margin_right, margin_bottom);
    	params.addRule(RelativeLayout.ALIGN_TOP, R.id.startscreen_background);
    	params.addRule(RelativeLayout.ALIGN_LEFT, R.id.startscreen_background);
    	buttonStart.setLayoutParams(params);
    	
    	//calculating params for the second button
    	width = (int)(tr_width*actualWidth);
    	height = (int)(tr_height*actualHeight);
    	// Right-aligned, so only the top and right margins apply. For example, 0.08 of a 1000 px
    	// width leaves 80 px to the background's right edge.
    	margin_left = 0;
    	margin_top = (int)(tr_margin_top*actualHeight);
    	margin_right = (int)(tr_margin_right*actualWidth);
    	margin_bottom = 0;
    	params = new RelativeLayout.LayoutParams(width, height);
    	params.setMargins(margin_left, margin_top, margin_right, margin_bottom);
    	params.addRule(RelativeLayout.ALIGN_TOP, R.id.startscreen_background);
    	params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.startscreen_background);
    	buttonRate.setLayoutParams(params);
    	
    	//calculating params for the third button
    	width = (int)(bl_width*actualWidth);
    	height = (int)(bl_height*actualHeight);
    	margin_left = (int)(bl_margin_left*actualWidth);
    	margin_top = 0;
    	margin_right = 0;
    	margin_bottom = (int)(bl_margin_bottom*actualHeight);
    	params = new RelativeLayout.LayoutParams(width, height);
    	params.setMargins(margin_left, margin_top, margin_right, margin_bottom);
    	params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.startscreen_background);
    	params.addRule(RelativeLayout.ALIGN_LEFT, R.id.startscreen_background);
    	buttonMore.setLayoutParams(params);
    }
    @Override
    public void onBackPressed() {
    	// Back first collapses the extra buttons, and only leaves the screen when they are already
    	// hidden.
    	if (areMoreButtonsShown)
    		toggleMoreButtons();
    	else
    		super.onBackPressed();
    }
    @Override
    protected void onPause() {
    	// Collapses the extra buttons so the screen comes back with them hidden.
    	if (areMoreButtonsShown)
    		toggleMoreButtons();
    	super.onPause();
    }
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    }
    
    private void toggleMoreButtons() {
    	if (!areMoreButtonsShown) {
    		buttonFeedback.setVisibility(View.VISIBLE);
    		buttonAbout.setVisibility(View.VISIBLE);
    		buttonHelp.setVisibility(View.VISIBLE);
    		
    		buttonFeedback.startAnimation(tAnimli);
    		buttonAbout.startAnimation(tAnimmi);
    		buttonHelp.startAnimation(tAnimri);
    		
    	} else {
    		buttonFeedback.startAnimation(tAnimlo);
    		buttonAbout.startAnimation(tAnimmo);
    		buttonHelp.startAnimation(tAnimro);

    		buttonFeedback.setVisibility(View.GONE);
    		buttonAbout.setVisibility(View.GONE);
    		buttonHelp.setVisibility(View.GONE);
    	}
    	// The flag flips after either branch, so every call reverses the current state.
    	areMoreButtonsShown = !areMoreButtonsShown;
    }
    
    private void showFeedbackChooser() {
    	PackageInfo pInfo = AboutActivity.getPackageInfo(this);
    	Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    	// When the task is reset from the launcher, the chosen mail app is cleared from this task.
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    	intent.setType("plain/text");
    	intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });
    	// The subject is the subject string, the app name, a closing quote, " v" and the version
    	// name.
    	intent.putExtra(android.content.Intent.EXTRA_SUBJECT, 
    			this.getString(R.string.menu_feedback_subject) + 
    			this.getString(R.string.app_name) + "\" v" + pInfo.versionName);
    	intent.putExtra(android.content.Intent.EXTRA_TEXT, 
    			this.getString(R.string.menu_feedback_beginning) + 
    			this.getString(R.string.menu_feedback_end));
    	this.startActivity(Intent.createChooser(intent, this.getString(R.string.menu_feedback_send_with)));
    }
    
    @Override
    public void onClick(final View v) {
    	if(v.equals(buttonStart)) {
    		startActivity(new Intent(this, MainActivity.class));
    	} else if(v.equals(buttonRate)) {
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			// A market: URI that opens the store page for this package name.
			intent.setData(Uri.parse("market://details?id=" + "de.teltevia.armarkergenerator"));
			startActivity(intent);
    	} else if(v.equals(buttonMore)) {
    		toggleMoreButtons();
    	} else if(v.equals(buttonFeedback)) {
    		showFeedbackChooser();
    	} else if(v.equals(buttonAbout)) {
    		startActivity(new Intent(this, AboutActivity.class));
    	} else if(v.equals(buttonHelp)) {
    		startActivity(new Intent(this, HelpActivity.class));
    	}
    }
}
