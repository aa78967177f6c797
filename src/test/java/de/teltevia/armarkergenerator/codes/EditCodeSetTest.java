/*
 * Robolectric tests of reordering by drag and of the code set editor. They cover adding codes
 * through the marker editor or the keyboard dialog, editing or deleting them from the action mode,
 * and renaming, resizing or deleting the set. The helpers drive the UI with raw MotionEvents and
 * by advancing looper time. Every change is checked against the database as well as the list's
 * adapter.
 */
package de.teltevia.armarkergenerator.codes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;

import de.teltevia.armarkergenerator.AppTest;
import de.teltevia.armarkergenerator.R;
import de.teltevia.armarkergenerator.codes.MarkerView.CodeSet;
import de.teltevia.armarkergenerator.draggable.DraggableAdapter;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

public class EditCodeSetTest extends AppTest {

	/**
	 * All events of one gesture share the down time, as the framework expects.
	 */
	private static void touch(ListView list, int action, float x, float y, long downTime) {
		list.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	/** Presses row from's grip, moves the finger onto row to and lets go. */
	static void drag(ListView list, int from, int to) {
		View grip = list.getChildAt(from).findViewById(R.id.draggable_grip);
		int[] listAt = new int[2];
		int[] gripAt = new int[2];
		list.getLocationInWindow(listAt);
		grip.getLocationInWindow(gripAt);
		// The grip's centre is moved from window into list coordinates, which dispatchTouchEvent
		// on the list expects; a 40-high grip at window y 250 in a list at y 100 gives y 170.
		float x = gripAt[0] - listAt[0] + grip.getWidth() / 2f;
		float y = gripAt[1] - listAt[1] + grip.getHeight() / 2f;
		View target = list.getChildAt(to);
		// The drop point is the middle of the target row's laid-out bounds, so the release lands
		// inside that row.
		float targetY = (target.getTop() + target.getBottom()) / 2f;
		long down = SystemClock.uptimeMillis();
		touch(list, MotionEvent.ACTION_DOWN, x, y, down);
		touch(list, MotionEvent.ACTION_MOVE, x, (y + targetY) / 2, down);
		touch(list, MotionEvent.ACTION_MOVE, x, targetY, down);
		touch(list, MotionEvent.ACTION_UP, x, targetY, down);
		idle();
	}

	/** Holds a finger on a row's text until the long press fires. */
	static void longPress(ListView list, int position) {
		View row = list.getChildAt(position);
		float x = list.getWidth() / 2f;
		float y = (row.getTop() + row.getBottom()) / 2f;
		long down = SystemClock.uptimeMillis();
		touch(list, MotionEvent.ACTION_DOWN, x, y, down);
		// The looper's clock is advanced by twice the long-press timeout with the finger still
		// down, so the posted long-press check fires before the release.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * ViewConfiguration.getLongPressTimeout()));
		touch(list, MotionEvent.ACTION_UP, x, y, down);
		idle();
	}

	/**
	 * Reads every adapter item, so rows scrolled out of view count too.
	 */
	static ArrayList<String> items(ListView list) {
		ArrayList<String> items = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			items.add(list.getAdapter().getItem(i).toString());
		}
		return items;
	}

	/**
	 * In portrait the edit button starts EditCodeSetActivity, which startNext then launches.
	 */
	private static ActivityController<EditCodeSetActivity> openEditorOfFirstSet() {
		MainActivity main = CodeSetsTest.startMain();
		CodeSetsTest.list(main).getChildAt(0).findViewById(R.id.draggable_edit_item).performClick();
		return startNext(main, EditCodeSetActivity.class);
	}

	/**
	 * mActionMode is private to the fragment, so it is read by reflection; null means no action
	 * mode is open.
	 */
	private static ActionMode actionMode(EditCodeSetActivity activity) throws Exception {
		Field mode = EditCodeSetFragment.class.getDeclaredField("mActionMode");
		mode.setAccessible(true);
		return (ActionMode) mode.get(activity.getSupportFragmentManager().findFragmentById(R.id.content));
	}

	/** Long-presses a code and picks an entry of the action mode that opens. */
	private static void actionModeItem(EditCodeSetActivity activity, int position, int itemId) throws Exception {
		longPress(CodeSetsTest.list(activity), position);
		ActionMode mode = actionMode(activity);
		assertNotNull(mode);
		// Choosing an entry must also close the action mode, which is checked after the idle.
		mode.getMenu().performIdentifierAction(itemId, 0);
		idle();
		assertNull(actionMode(activity));
	}

	/** Touches a data cell of a marker view, where it draws that cell (drawn first, as on screen). */
	private static void touchCell(MarkerView marker, int row, int column) {
		marker.draw(new Canvas(Bitmap.createBitmap(marker.getWidth(), marker.getHeight(), Bitmap.Config.ARGB_8888)));
		float border = 30 * marker.getResources().getDisplayMetrics().density;
		float width = marker.getWidth() - 2 * border;
		float height = marker.getHeight() - 2 * border;
		// The grid is the data cells plus a frame cell on each side. Cells are square and sized by
		// the tighter direction, and the grid is centred in the space left over. At density 1, a
		// 400 x 300 view gives width 340 and height 240; for 4 x 4 the cell is min(56.7, 40) = 40,
		// and column 3 lies at x 50 + 30 + 4.5 x 40 = 260.
		float cell = Math.min(width / (marker.getNumColumns() + 2), height / (marker.getNumRows() + 2));
		float x = (width - cell * (marker.getNumColumns() + 2)) / 2 + border + (column + 1.5f) * cell;
		float y = (height - cell * (marker.getNumRows() + 2)) / 2 + border + (row + 1.5f) * cell;
		long now = SystemClock.uptimeMillis();
		marker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		marker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * A refused code leaves the dialog showing, with its error on the code field for codeError to
	 * read.
	 */
	private static void enterCode(String code) {
		AlertDialog dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.code_name)).setText(code);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	private static String codeError() {
		CharSequence error = ((EditText) latestDialog().findViewById(R.id.code_name)).getError();
		return error == null ? null : error.toString();
	}

	@Test
	public void draggingACodeSetByItsGripReordersListAndStore() throws Exception {
		addCodeSet("A", 4, 4);
		addCodeSet("B", 4, 4);
		ListView list = CodeSetsTest.list(CodeSetsTest.startMain());
		// Dragging the default set from the top onto the third row puts it last; a fresh main
		// screen shows the same order, so the move was stored.
		drag(list, 0, 2);
		String defaultSet = string(R.string.code_sets_default_set_name) + " (4x4)";
		assertEquals(Arrays.asList("A (4x4)", "B (4x4)", defaultSet), items(list));
		assertEquals(Arrays.asList("A (4x4)", "B (4x4)", defaultSet), items(CodeSetsTest.list(CodeSetsTest.startMain())));
	}

	@Test
	public void editButtonOpensTheSetsCodesAndATapShowsItsMarker() {
		ActivityController<EditCodeSetActivity> controller = openEditorOfFirstSet();
		EditCodeSetActivity edit = controller.get();
		assertEquals(string(R.string.code_sets_default_set_name) + " (4x4)", edit.getTitle().toString());
		ListView list = CodeSetsTest.list(edit);
		assertEquals(Arrays.asList(CodeSetsTest.DEFAULT_CODES), items(list));

		list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
		idle();
		MarkerView marker = (MarkerView) latestDialog().findViewById(R.id.code_marker_view);
		assertTrue(latestDialog().isShowing());
		assertEquals("0x0b44", marker.getCodeAsString());

		// The recreated activity must load the same codes again.
		controller.recreate();
		idle();
		assertEquals(Arrays.asList(CodeSetsTest.DEFAULT_CODES), items(CodeSetsTest.list(controller.get())));
	}

	@Test
	public void codesAreAddedByEditorOrKeyboardAndEditedInPlaceFromTheActionMode() throws Exception {
		EditCodeSetActivity edit = openEditorOfFirstSet().get();
		CodeSet codeSet = storedCodeSets().get(0);

		menu(edit, R.id.menu_new_code_editor);
		AlertDialog editor = latestDialog();
		MarkerView marker = (MarkerView) editor.findViewById(R.id.code_marker_view);
		// Touching cells (0, 3) and (3, 0) of a new 4 x 4 code stores 0x1008, appended after the
		// eight default codes at index 8.
		touchCell(marker, 0, 3);
		touchCell(marker, 3, 0);
		press(editor, DialogInterface.BUTTON_POSITIVE);
		assertFalse(editor.isShowing());
		assertEquals("0x1008", storedCodes(codeSet).get(8));

		menu(edit, R.id.menu_new_code_keyboard);
		enterCode("0x012");
		// The length errors end with the expected digit count, 4 for a 4 x 4 set: 0x012 has three
		// digits and 0x01234 has five. A non-hex digit and a code already in the set are refused
		// too, so nothing is added.
		assertEquals(string(R.string.code_ne_too_short) + " 4", codeError());
		enterCode("0x01234");
		assertEquals(string(R.string.code_ne_too_long) + " 4", codeError());
		enterCode("0x0g12");
		assertEquals(string(R.string.code_ne_invalid), codeError());
		enterCode("0x0690");
		assertEquals(string(R.string.code_ne_already_exists), codeError());
		assertEquals(9, storedCodes(codeSet).size());
		// An accepted code is appended at index 9 and shown at once, giving 10 rows.
		enterCode("0x0abc");
		assertFalse(latestDialog().isShowing());
		assertEquals("0x0abc", storedCodes(codeSet).get(9));
		assertEquals(10, CodeSetsTest.list(edit).getCount());

		// A long press on another row while the action mode is open leaves the chosen code.
		longPress(CodeSetsTest.list(edit), 1);
		// The keyboard edit opens prefilled with the chosen code and replaces it in place at index
		// 1.
		actionModeItem(edit, 2, R.id.context_menu_edit_code_keyboard);
		assertEquals("0x0272", ((EditText) latestDialog().findViewById(R.id.code_name)).getText().toString());
		enterCode("0x0fff");
		assertEquals("0x0fff", storedCodes(codeSet).get(1));

		actionModeItem(edit, 0, R.id.context_menu_edit_code_editor);
		editor = latestDialog();
		marker = (MarkerView) editor.findViewById(R.id.code_marker_view);
		assertEquals("0x0690", marker.getCodeAsString());
		touchCell(marker, 0, 3);
		press(editor, DialogInterface.BUTTON_POSITIVE);
		// The same cell (0, 3) turns 0x0690 into 0x1690 in place, and the count stays 10.
		assertEquals(Arrays.asList("0x1690", "0x0fff", "0x0b44"), storedCodes(codeSet).subList(0, 3));
		assertEquals(10, storedCodes(codeSet).size());
	}

	@Test
	public void codesAreReorderedByDragAndDeletedAfterConfirmation() throws Exception {
		EditCodeSetActivity edit = openEditorOfFirstSet().get();
		CodeSet codeSet = storedCodeSets().get(0);
		ListView list = CodeSetsTest.list(edit);
		// Dropping row 2 on row 0 moves its code to the front and shifts the first two down, in
		// the store and in the adapter alike.
		drag(list, 2, 0);
		assertEquals(Arrays.asList("0x0b44", "0x0690", "0x0272", "0x10a5"), storedCodes(codeSet).subList(0, 4));
		assertEquals(storedCodes(codeSet), items(list));

		// Delete asks first; after confirming, the second code is gone from both.
		actionModeItem(edit, 1, R.id.context_menu_delete_code);
		press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("0x0b44", "0x0272", "0x10a5", "0x1c44", "0x005a", "0x1228", "0x2129"), storedCodes(codeSet));
		assertEquals(storedCodes(codeSet), items(list));
		// Positions closed up: a drag to the end still lands on the last place.
		drag(list, 0, 6);
		assertEquals("0x0b44", storedCodes(codeSet).get(6));
		// An adapter given no data is left empty, not broken.
		DraggableAdapter<?> adapter = (DraggableAdapter<?>) list.getAdapter();
		adapter.setData(null);
		assertEquals(0, adapter.getCount());
	}

	@Test
	public void codeSetIsRenamedResizedOrDeleted() throws Exception {
		addCodeSet("Other", 4, 4);
		EditCodeSetActivity edit = openEditorOfFirstSet().get();
		CodeSet codeSet = storedCodeSets().get(0);

		menu(edit, R.id.menu_edit_code_set);
		AlertDialog dialog = latestDialog();
		EditText name = (EditText) dialog.findViewById(R.id.code_sets_name);
		EditText size = (EditText) dialog.findViewById(R.id.code_sets_marker_size);
		// The dialog starts with the set's current name and marker size.
		assertEquals(string(R.string.code_sets_default_set_name), name.getText().toString());
		assertEquals("30", size.getText().toString());
		// Another set's name is refused, and the dialog stays open.
		name.setText("Other");
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(string(R.string.code_sets_ne_already_exists), name.getError().toString());
		assertTrue(dialog.isShowing());

		name.setText("Renamed");
		size.setText("25");
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
		// A valid rename retitles the screen at once and stores the new name and size.
		assertEquals("Renamed (4x4)", edit.getTitle().toString());
		CodeSet renamed = storedCodeSets().get(0);
		assertEquals("Renamed", renamed.getName());
		assertEquals(25, renamed.getMarkerSizeMM());

		// Deleting the set after confirmation finishes the screen and removes its codes too,
		// leaving only Other.
		menu(edit, R.id.menu_delete_code_set);
		press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(edit.isFinishing());
		assertEquals(1, storedCodeSets().size());
		assertEquals("Other", storedCodeSets().get(0).getName());
		assertTrue(storedCodes(codeSet).isEmpty());
	}
}
