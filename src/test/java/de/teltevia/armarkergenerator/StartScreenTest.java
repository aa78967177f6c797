/*
 * Robolectric tests of the start screen and the screens it leads to. Each test starts activities
 * through AppTest.start and follows the intents they start with getNextStartedActivity instead of
 * launching the targets. Dialogs are found through ShadowDialog and ShadowAlertDialog. The rate
 * prompt tests steer the prompt through the "rate" preferences by counting starts and rewriting
 * the stored timestamp.
 */
package de.teltevia.armarkergenerator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.teltevia.armarkergenerator.codes.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

public class StartScreenTest extends AppTest {

	private static Intent startIntent() {
		return new Intent(RuntimeEnvironment.getApplication(), StartScreenActivity.class);
	}

	@Test
	public void startScreenPlacesButtonsAndOpensEachScreen() {
		ActivityController<StartScreenActivity> controller = start(StartScreenActivity.class, startIntent());
		StartScreenActivity activity = controller.get();
		ImageView background = (ImageView) activity.findViewById(R.id.startscreen_background);
		Button start = (Button) activity.findViewById(R.id.buttonStart);
		Button rate = (Button) activity.findViewById(R.id.buttonRate);
		Button more = (Button) activity.findViewById(R.id.buttonMore);
		Button feedback = (Button) activity.findViewById(R.id.buttonFeedback);
		Button about = (Button) activity.findViewById(R.id.buttonAbout);
		Button help = (Button) activity.findViewById(R.id.buttonHelp);
		// All six buttons, the three extra ones included, must carry a label before any layout.
		for (Button button : new Button[] {start, rate, more, feedback, about, help}) {
			assertTrue(button.getText().length() > 0);
		}
		assertEquals(View.VISIBLE, background.getVisibility());

		// Sizes are checked only after focus and an idle pass, once the background has been
		// measured. Each expected value is a fraction of the background, so a 1000 x 600
		// background gives a start button 280 wide and 204 tall, with margins of 100 left and 60
		// top.
		activity.onWindowFocusChanged(true);
		idle();
		int width = background.getWidth();
		int height = background.getHeight();
		assertTrue(width > 0 && height > 0);
		RelativeLayout.LayoutParams startParams = (RelativeLayout.LayoutParams) start.getLayoutParams();
		assertEquals((int) (0.28f * width), startParams.width);
		assertEquals((int) (0.34f * height), startParams.height);
		assertEquals((int) (0.1f * width), startParams.leftMargin);
		assertEquals((int) (0.1f * height), startParams.topMargin);
		RelativeLayout.LayoutParams rateParams = (RelativeLayout.LayoutParams) rate.getLayoutParams();
		assertEquals((int) (0.32f * width), rateParams.width);
		assertEquals((int) (0.08f * width), rateParams.rightMargin);
		RelativeLayout.LayoutParams moreParams = (RelativeLayout.LayoutParams) more.getLayoutParams();
		assertEquals((int) (0.24f * height), moreParams.height);
		assertEquals((int) (0.10f * height), moreParams.bottomMargin);
		// Edges are compared as well, so rate and more must sit at the background's right and
		// bottom minus those margins; a 1000-wide background ending at x 1000 puts rate's right
		// edge at 920.
		assertEquals(background.getRight() - (int) (0.08f * width), rate.getRight());
		assertEquals(background.getBottom() - (int) (0.10f * height), more.getBottom());

		// More shows the three extra buttons; Back, then pause, hide them again.
		more.performClick();
		assertEquals(View.VISIBLE, feedback.getVisibility());
		assertEquals(View.VISIBLE, about.getVisibility());
		assertEquals(View.VISIBLE, help.getVisibility());
		activity.onBackPressed();
		assertEquals(View.GONE, about.getVisibility());
		// Back was used up by hiding the extra buttons, so the screen does not finish.
		assertFalse(activity.isFinishing());
		more.performClick();
		controller.pause().resume();
		assertEquals(View.GONE, help.getVisibility());

		// Each getNextStartedActivity call takes the intent off the queue, so every check below
		// sees only the intent of the click just before it.
		start.performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		rate.performClick();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=de.teltevia.armarkergenerator", market.getDataString());
		feedback.performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Feedback wraps an ACTION_SEND in a chooser; its subject must name the app and end in "
		// v1.0".
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String subject = send.getStringExtra(Intent.EXTRA_SUBJECT);
		assertTrue(subject, subject.contains(string(R.string.app_name)) && subject.endsWith(" v1.0"));
		about.performClick();
		assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		help.performClick();
		assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void changelogShowsOncePerVersionUntilOk() {
		// Robolectric gives each test fresh preferences, so this first start is a first run and
		// shows the changelog.
		start(StartScreenActivity.class, startIntent());
		AlertDialog changelog = latestDialog();
		assertTrue(changelog.isShowing());
		assertEquals(string(R.string.changelog_message), shadowOf(changelog).getMessage().toString());
		press(changelog, DialogInterface.BUTTON_POSITIVE);

		// Comparing the count of shown dialogs before and after the second start proves that this
		// start showed no dialog of any kind once OK had been pressed.
		int shown = ShadowDialog.getShownDialogs().size();
		start(StartScreenActivity.class, startIntent());
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	private static SharedPreferences ratePrefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("rate", Context.MODE_PRIVATE);
	}

	/**
	 * Kept so a test can read the intents that the rate prompt starts from the activity that
	 * showed it.
	 */
	private StartScreenActivity lastStarted;

	/** Starts the start screen and returns the rate prompt if that start showed it. */
	private AlertDialog startAndGetRatePrompt() {
		// The shown-dialog list keeps growing across starts, so only the part added by this start
		// is searched; matching the message skips the changelog dialog.
		int shown = ShadowDialog.getShownDialogs().size();
		lastStarted = start(StartScreenActivity.class, startIntent()).get();
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size())) {
			if (string(R.string.rate_message).equals(shadowOf((AlertDialog) dialog).getMessage().toString())) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	@Test
	public void ratePromptShowsOnTheTwentySecondStartAndRateStopsIt() {
		// Starts 1 to 21 show nothing; the prompt must appear exactly on the 22nd.
		for (int i = 1; i <= 21; i++) {
			assertNull("start " + i, startAndGetRatePrompt());
		}
		AlertDialog prompt = startAndGetRatePrompt();
		assertNotNull(prompt);
		press(prompt, DialogInterface.BUTTON_POSITIVE);
		// Rating stores rate_voted and opens the store page from the activity that showed the
		// prompt, and no later start prompts again.
		assertTrue(ratePrefs().getBoolean("rate_voted", false));
		Intent market = shadowOf(lastStarted).getNextStartedActivity();
		assertEquals("market://details?id=de.teltevia.armarkergenerator", market.getDataString());
		assertNull(startAndGetRatePrompt());
	}

	@Test
	public void ratePromptLaterWaitsEighteenHundredMinutesAndNoStopsIt() {
		for (int i = 1; i <= 21; i++) {
			startAndGetRatePrompt();
		}
		// Later postpones the prompt: the very next start shows nothing.
		press(startAndGetRatePrompt(), DialogInterface.BUTTON_NEUTRAL);
		assertNull(startAndGetRatePrompt());

		// rate_timestamp is kept in minutes since the epoch. 1799 minutes back gives no prompt and
		// 1801 back gives one, so the wait of 1800 minutes, which is 30 hours, lies between them.
		long nowMinutes = System.currentTimeMillis() / 60000;
		ratePrefs().edit().putLong("rate_timestamp", nowMinutes - 1799).commit();
		assertNull(startAndGetRatePrompt());
		ratePrefs().edit().putLong("rate_timestamp", nowMinutes - 1801).commit();
		AlertDialog prompt = startAndGetRatePrompt();
		assertNotNull(prompt);

		// After No, even a timestamp of 0, far older than any wait, brings no prompt, so No ends
		// prompting for good.
		press(prompt, DialogInterface.BUTTON_NEGATIVE);
		ratePrefs().edit().putLong("rate_timestamp", 0).commit();
		assertNull(startAndGetRatePrompt());
	}

	@Test
	public void aboutShowsVersionOpensLicencesAndUpFinishes() {
		AboutActivity about = start(AboutActivity.class, null).get();
		assertEquals(string(R.string.about_version) + " 1.0",
				((TextView) about.findViewById(R.id.about_version)).getText().toString());
		about.findViewById(R.id.about_open_source_licences).performClick();
		assertEquals(OSLActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
		// Up, delivered as android.R.id.home, finishes the screen.
		shadowOf(about).clickMenuItem(android.R.id.home);
		assertTrue(about.isFinishing());
	}

	@Test
	public void licencesShowUnderTheirTitleAndBackOrButtonReturnsToTheList() {
		OSLActivity osl = start(OSLActivity.class, null).get();
		ListView list = (ListView) osl.findViewById(R.id.osl_list);
		View licence = osl.findViewById(R.id.osl_linear_layout);
		assertEquals(3, list.getAdapter().getCount());

		// A tap hides the list, shows the licence text and titles the screen with that licence's
		// name; Back then restores the list and title instead of leaving.
		list.performItemClick(null, 0, 0);
		assertEquals(View.VISIBLE, licence.getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(string(R.string.osl_abs), osl.getTitle().toString());
		osl.onBackPressed();
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(string(R.string.activity_title_osl), osl.getTitle().toString());
		assertFalse(osl.isFinishing());

		list.performItemClick(null, 2, 2);
		assertEquals(string(R.string.osl_apache), osl.getTitle().toString());
		// The button under the text returns to the list just as Back does, and Back with the list
		// showing finishes.
		osl.findViewById(R.id.osl_pos_but).performClick();
		assertEquals(View.GONE, licence.getVisibility());
		assertEquals(string(R.string.activity_title_osl), osl.getTitle().toString());
		osl.onBackPressed();
		assertTrue(osl.isFinishing());
	}

	/**
	 * Native graphics mode makes Robolectric actually draw into bitmaps, so the marker's pixels
	 * can be read.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void helpShowsTextWithSampleMarkerAndFadedLogo() {
		HelpActivity help = start(HelpActivity.class, null).get();
		TextView text = (TextView) help.findViewById(R.id.help_textview);
		assertEquals(string(R.string.help_text), text.getText().toString());
		// An alpha of 48 out of 255 leaves the logo faint behind the text.
		assertEquals(48, ((ImageView) help.findViewById(R.id.help_app_logo)).getImageAlpha());

		// Compound drawables are ordered left, top, right, bottom, so index 3 is the marker below
		// the text.
		Bitmap marker = ((BitmapDrawable) text.getCompoundDrawables()[3]).getBitmap();
		// 6x6 data cells inside a one-cell black frame, with a 30 dp white quiet zone around it.
		float border = 30 * help.getResources().getDisplayMetrics().density;
		// At density 1, a 300-pixel marker has a border of 30 and cells of (300 - 60) / 8 = 30.
		float cell = (marker.getWidth() - 2 * border) / 8;
		// Code 0x001122330408: row 1 is "11" (cells 1 and 5 black), row 0 is all white.
		assertEquals(Color.BLACK, pixelOfCell(marker, border, cell, 1, 1));
		assertEquals(Color.BLACK, pixelOfCell(marker, border, cell, 1, 5));
		assertEquals(Color.WHITE, pixelOfCell(marker, border, cell, 1, 0));
		assertEquals(Color.WHITE, pixelOfCell(marker, border, cell, 0, 1));
		assertEquals(Color.BLACK, pixelOfCell(marker, border, cell, -1, 0));
		assertEquals(Color.WHITE, marker.getPixel(1, 1));
	}

	/** Pixel at the centre of a data cell; row or column -1 is the black frame. */
	private static int pixelOfCell(Bitmap marker, float border, float cell, int row, int column) {
		// The 1.5 cells skip the frame cell and reach the middle of the data cell; with border 30
		// and cell 30, row 1, column 5 reads pixel (225, 105).
		return marker.getPixel((int) (border + (column + 1.5f) * cell), (int) (border + (row + 1.5f) * cell));
	}
}
