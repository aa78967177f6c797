/*
 * Base for the Robolectric tests. Screens are started one after another through a single static
 * controller, and the main looper is drained by hand with idle() after anything that posts work.
 * The database is read or written through short-lived AMGDatabase instances. The static current
 * controller is shared by all helpers and reset before each test, so one test's activity is never
 * paused by the next.
 */
package de.teltevia.armarkergenerator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import de.teltevia.armarkergenerator.codes.MarkerView.CodeSet;
import de.teltevia.armarkergenerator.database.AMGDatabase;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

/**
 * Shared set-up of the app's Robolectric tests: short ways to start screens and read the database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Before
	public void forgetCurrentActivity() {
		current = null;
	}

	/**
	 * Robolectric's main looper runs posted work only when told to, so layout passes, dialog
	 * listeners and other posted callbacks have run only after this call.
	 */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ActivityController<? extends Activity> current;

	/** Starts an activity on top of the one started before, which is paused and stopped first. */
	protected static <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
		if (current != null && !current.get().isFinishing()) {
			current.pause().stop();
		}
		// setup() drives the new activity through create, start, post-create, resume and visible,
		// so its views exist and are attached when the test reads them.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		current = controller;
		idle();
		return controller;
	}

	/** Starts the activity that the given activity started last, as Android would. */
	protected static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> cls) {
		// Reading the next started intent also removes it, so each started intent can be followed
		// once.
		Intent next = shadowOf(from).getNextStartedActivity();
		org.junit.Assert.assertEquals(cls.getName(), next.getComponent().getClassName());
		return start(cls, next);
	}

	/** Selects an options menu item and lets any dialog it shows finish showing. */
	protected static void menu(Activity activity, int itemId) {
		shadowOf(activity).clickMenuItem(itemId);
		idle();
	}

	protected static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses a dialog button; its listener runs from the main looper. */
	protected static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	protected static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * The connection is closed in finally, so a failed read does not leave it open for later
	 * helpers.
	 */
	protected static ArrayList<CodeSet> storedCodeSets() throws Exception {
		AMGDatabase db = new AMGDatabase(RuntimeEnvironment.getApplication());
		db.openReadable();
		try {
			return db.getCodeSetList();
		} finally {
			db.close();
		}
	}

	protected static ArrayList<String> storedCodes(CodeSet codeSet) throws Exception {
		AMGDatabase db = new AMGDatabase(RuntimeEnvironment.getApplication());
		db.openReadable();
		try {
			return db.getCodesListOfCodeSet(codeSet);
		} finally {
			db.close();
		}
	}

	/** Adds a code set with the given codes straight to the database and returns it as stored. */
	protected static CodeSet addCodeSet(String name, int columns, int rows, String... codes) throws Exception {
		AMGDatabase db = new AMGDatabase(RuntimeEnvironment.getApplication());
		db.openWritable();
		try {
			db.insertUpdateCodeSet(new CodeSet(-1, null, columns, rows, 30), name, 30);
			ArrayList<CodeSet> sets = db.getCodeSetList();
			// The new set is taken to be the last one listed, so this expects getCodeSetList to
			// put a set added just now at the end.
			CodeSet added = sets.get(sets.size() - 1);
			for (String code : codes) {
				db.insertUpdateCode(added, null, code);
			}
			return added;
		} finally {
			db.close();
		}
	}
}
