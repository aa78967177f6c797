/*
 * Robolectric tests of the code set list on the main screen: how stored sets are listed, the
 * new-set dialog's checks, restoring the default set, and stepping through a set's markers on the
 * marker screen. Its static helpers and DEFAULT_CODES are shared with the other code screen tests.
 * State is read back from the database rather than from the activity.
 */
package de.teltevia.armarkergenerator.codes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.teltevia.armarkergenerator.AppTest;
import de.teltevia.armarkergenerator.R;
import de.teltevia.armarkergenerator.codes.MarkerView.CodeSet;
import de.teltevia.armarkergenerator.database.AMGDatabase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

public class CodeSetsTest extends AppTest {
	/**
	 * The default set's eight codes in stored order, as restoring it must write them.
	 */
	static final String[] DEFAULT_CODES = {"0x0690", "0x0272", "0x0b44", "0x10a5", "0x1c44", "0x005a", "0x1228", "0x2129"};

	static MainActivity startMain() {
		return start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).get();
	}

	static ListView list(android.app.Activity activity) {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	/**
	 * Only rows currently laid out are read, which covers the short lists used here.
	 */
	static ArrayList<String> rowTexts(ListView list) {
		ArrayList<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			texts.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
		}
		return texts;
	}

	static void deleteCodeSet(CodeSet codeSet) throws Exception {
		AMGDatabase db = new AMGDatabase(RuntimeEnvironment.getApplication());
		db.openWritable();
		try {
			db.deleteCodeSet(codeSet);
		} finally {
			db.close();
		}
	}

	@Test
	public void listShowsStoredSetsInOrderAndTheEmptyText() throws Exception {
		// A set is listed as its name followed by rows x columns in brackets.
		String defaultSet = string(R.string.code_sets_default_set_name) + " (4x4)";
		assertEquals(Arrays.asList(defaultSet), rowTexts(list(startMain())));

		CodeSet wide = addCodeSet("Wide", 6, 5);
		AMGDatabase db = new AMGDatabase(RuntimeEnvironment.getApplication());
		db.openWritable();
		// Moves the new set from position 1 to position 0 so it is listed first; added with 6
		// columns and 5 rows, it shows as (5x6).
		db.dropCodeSet(wide, 1, 0);
		db.close();
		// Each startMain builds a fresh activity, so the list reflects what was stored.
		assertEquals(Arrays.asList("Wide (5x6)", defaultSet), rowTexts(list(startMain())));

		for (CodeSet codeSet : storedCodeSets()) {
			deleteCodeSet(codeSet);
		}
		ListView list = list(startMain());
		assertEquals(0, list.getCount());
		assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
		assertEquals(string(R.string.code_sets_no_sets), ((TextView) list.getEmptyView()).getText().toString());
	}

	private static void fillCodeSetDialog(AlertDialog dialog, String name, String columns, String rows, String size) {
		((EditText) dialog.findViewById(R.id.code_sets_name)).setText(name);
		((EditText) dialog.findViewById(R.id.code_sets_num_columns)).setText(columns);
		((EditText) dialog.findViewById(R.id.code_sets_num_rows)).setText(rows);
		((EditText) dialog.findViewById(R.id.code_sets_marker_size)).setText(size);
	}

	@Test
	public void newCodeSetIsCheckedStoredAndOpenedInTheEditor() throws Exception {
		MainActivity main = startMain();
		menu(main, R.id.menu_new_code_set);
		AlertDialog dialog = latestDialog();

		// An empty name, and then an empty row count, are both refused: the dialog stays open and
		// only the default set is stored.
		fillCodeSetDialog(dialog, "", "6", "5", "20");
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		fillCodeSetDialog(dialog, "Wide", "6", "", "20");
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(dialog.isShowing());
		assertEquals(1, storedCodeSets().size());

		// A name already in use puts the error on the name field.
		fillCodeSetDialog(dialog, string(R.string.code_sets_default_set_name), "4", "4", "20");
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		EditText name = (EditText) dialog.findViewById(R.id.code_sets_name);
		assertEquals(string(R.string.code_sets_ne_already_exists), name.getError().toString());
		assertTrue(dialog.isShowing());
		assertEquals(1, storedCodeSets().size());

		// Too large for the display: the watcher drops digits until the size fits.
		EditText size = (EditText) dialog.findViewById(R.id.code_sets_marker_size);
		size.setText("500");
		// The error text only has to begin with the too-small message, so more may follow it.
		assertEquals("5", size.getText().toString());
		assertTrue(size.getError().toString().startsWith(string(R.string.edit_code_set_display_too_small)));

		// Valid input closes the dialog, stores the set after the default one, adds it to the
		// visible list and starts the editor with the stored set as its extra.
		fillCodeSetDialog(dialog, "Wide", "6", "5", "20");
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
		CodeSet stored = storedCodeSets().get(1);
		assertEquals("Wide (5x6)", stored.toString());
		assertEquals(20, stored.getMarkerSizeMM());
		Intent editor = shadowOf(main).getNextStartedActivity();
		assertEquals(EditCodeSetActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(stored, editor.getExtras().getParcelable(EditCodeSetFragment.CODE_SET));
		assertEquals(Arrays.asList(string(R.string.code_sets_default_set_name) + " (4x4)", "Wide (5x6)"), rowTexts(list(main)));
	}

	@Test
	public void restoreDefaultCodeSetOnlyWhenItIsMissing() throws Exception {
		// With the default set gone the list is empty; restoring writes all eight codes back, and
		// a second restore only shows a toast.
		deleteCodeSet(storedCodeSets().get(0));
		MainActivity main = startMain();
		assertEquals(0, list(main).getCount());

		menu(main, R.id.menu_restore_default_code_set);
		assertEquals(1, list(main).getCount());
		CodeSet restored = storedCodeSets().get(0);
		assertEquals(Arrays.asList(DEFAULT_CODES), storedCodes(restored));

		menu(main, R.id.menu_restore_default_code_set);
		assertEquals(string(R.string.code_sets_default_set_already_exists), ShadowToast.getTextOfLatestToast());
		assertEquals(1, storedCodeSets().size());
	}

	/**
	 * Presses at the marker's centre in window coordinates and lifts 50 ms later shifted by dx;
	 * -200 is a swipe to the left.
	 */
	private static void swipe(ShowMarkerActivity activity, float dx) {
		View marker = activity.findViewById(R.id.marker);
		int[] at = new int[2];
		marker.getLocationInWindow(at);
		float x = at[0] + marker.getWidth() / 2f;
		float y = at[1] + marker.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x + dx, y, 0));
	}

	private static void volumeKey(ShowMarkerActivity activity, int keyCode, boolean longPress) {
		long now = SystemClock.uptimeMillis();
		activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
		if (longPress) {
			// A repeated ACTION_DOWN with repeat count 1 and FLAG_LONG_PRESS, 600 ms in, marks the
			// press as long before the key is released.
			activity.dispatchKeyEvent(new KeyEvent(now, now + 600, KeyEvent.ACTION_DOWN, keyCode, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS));
		}
		activity.dispatchKeyEvent(new KeyEvent(now, now + 700, KeyEvent.ACTION_UP, keyCode, 0));
	}

	@Test
	public void tapShowsTheSetsMarkersSteppedBySwipeAndVolumeKeysWithKeyLock() throws Exception {
		// The empty set at position 1 only shows a toast and starts nothing.
		addCodeSet("Empty", 4, 4);
		MainActivity main = startMain();
		ListView list = list(main);
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		assertEquals(string(R.string.code_sets_empty_set), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());

		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		ShowMarkerActivity show = startNext(main, ShowMarkerActivity.class).get();
		assertEquals("0x0690", show.getTitle().toString());
		// A left swipe steps forward and a right swipe steps back, wrapping at both ends: from the
		// second code, two right swipes reach the last code, 0x2129. Volume up steps forward from
		// there to the first code, and volume down steps back to the last.
		swipe(show, -200);
		assertEquals("0x0272", show.getTitle().toString());
		swipe(show, 200);
		swipe(show, 200);
		assertEquals("0x2129", show.getTitle().toString());
		volumeKey(show, KeyEvent.KEYCODE_VOLUME_UP, false);
		assertEquals("0x0690", show.getTitle().toString());
		volumeKey(show, KeyEvent.KEYCODE_VOLUME_DOWN, false);
		assertEquals("0x2129", show.getTitle().toString());

		// A long press locks the screen: the title stays, swipes are ignored, Back does not finish
		// and the lock icon shows closed. A long volume up unlocks it.
		volumeKey(show, KeyEvent.KEYCODE_VOLUME_DOWN, true);
		assertEquals("0x2129", show.getTitle().toString());
		swipe(show, -200);
		assertEquals("0x2129", show.getTitle().toString());
		show.onBackPressed();
		assertFalse(show.isFinishing());
		assertEquals(R.drawable.ic_action_lock_closed, lockIcon(show));

		volumeKey(show, KeyEvent.KEYCODE_VOLUME_UP, true);
		assertEquals(R.drawable.ic_action_lock_open, lockIcon(show));
		swipe(show, -200);
		assertEquals("0x0690", show.getTitle().toString());
		show.onBackPressed();
		assertTrue(show.isFinishing());
	}

	/**
	 * The icon is read by inflating the screen's menu into a fresh ActionBarSherlock menu and
	 * letting onPrepareOptionsMenu set it.
	 */
	private static int lockIcon(ShowMarkerActivity show) {
		com.actionbarsherlock.view.Menu menu = new com.actionbarsherlock.internal.view.menu.MenuBuilder(show);
		show.getSupportMenuInflater().inflate(R.menu.activity_show_marker, menu);
		show.onPrepareOptionsMenu(menu);
		return shadowOf(menu.findItem(R.id.menu_lock).getIcon()).getCreatedFromResId();
	}
}
