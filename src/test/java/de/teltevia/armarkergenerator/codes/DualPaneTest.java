/*
 * Runs the main screen in landscape, where the code set list has a second pane beside it. The
 * tests check what that pane holds and which row is highlighted, and that the separate editor
 * screen closes itself in landscape.
 */
package de.teltevia.armarkergenerator.codes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import de.teltevia.armarkergenerator.AppTest;
import de.teltevia.armarkergenerator.R;
import de.teltevia.armarkergenerator.codes.MarkerView.CodeSet;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@Config(qualifiers = "land")
public class DualPaneTest extends AppTest {

	private static Fragment rightFrame(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.right_frame);
	}

	/**
	 * The background's resource id tells a highlighted row from a plain one.
	 */
	private static int rowBackground(ListView list, int position) {
		return shadowOf(list.getChildAt(position).findViewById(R.id.draggable_actual_list_item).getBackground())
				.getCreatedFromResId();
	}

	@Test
	public void landscapeShowsTheLogoThenTheChosenSetsEditorBesideTheList() throws Exception {
		CodeSet other = addCodeSet("Other", 4, 4, "0x0001");
		ActivityController<MainActivity> controller = start(MainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		assertTrue(rightFrame(controller.get()) instanceof AMGLogoFragment);
		ListView list = CodeSetsTest.list(controller.get());
		assertEquals(R.drawable.playlist_tile, rowBackground(list, 1));

		// With two panes, the edit button puts that set's editor in the right pane and highlights
		// its row instead of starting an activity.
		list.getChildAt(1).findViewById(R.id.draggable_edit_item).performClick();
		idle();
		assertEquals(other, ((EditCodeSetFragment) rightFrame(controller.get())).getCodeSet());
		assertEquals(R.drawable.playlist_tile_selected, rowBackground(list, 1));
		assertEquals(R.drawable.playlist_tile, rowBackground(list, 0));
		assertNull(shadowOf(controller.get()).getNextStartedActivity());

		// Recreating the activity, as on a configuration change, must keep the editor visible with
		// the same set and keep the row highlight.
		controller.recreate();
		idle();
		list = CodeSetsTest.list(controller.get());
		assertTrue(rightFrame(controller.get()).isVisible());
		assertEquals(other, ((EditCodeSetFragment) rightFrame(controller.get())).getCodeSet());
		assertEquals(R.drawable.playlist_tile_selected, rowBackground(list, 1));
	}

	@Test
	public void editCodeSetActivityFinishesInLandscape() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditCodeSetActivity.class)
				.putExtras(EditCodeSetFragment.generateArgumentBundle(storedCodeSets().get(0)));
		// Opened directly in landscape, the editor screen finishes at once.
		assertTrue(start(EditCodeSetActivity.class, intent).get().isFinishing());
	}
}
