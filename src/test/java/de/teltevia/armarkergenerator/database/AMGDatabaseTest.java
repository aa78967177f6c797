/*
 * Robolectric tests of AMGDatabase's ordering rules: each code set, and each code within a set,
 * keeps a stored list position that moves, closes gaps and grows as rows are dragged, deleted,
 * replaced or added. Each test expects to start with only the set named Default, which holds eight
 * codes, and the database is opened writable before each test and closed after it. Results are
 * read back through the class's own list methods. The stored position columns are read straight
 * from the database file over a separate read-only connection.
 */
package de.teltevia.armarkergenerator.database;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.teltevia.armarkergenerator.AppTest;
import de.teltevia.armarkergenerator.codes.MarkerView.CodeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

public class AMGDatabaseTest extends AppTest {
	private AMGDatabase db;

	@Before
	public void open() throws Exception {
		db = new AMGDatabase(RuntimeEnvironment.getApplication());
		db.openWritable();
	}

	@After
	public void close() {
		db.close();
	}

	private ArrayList<String> names() {
		ArrayList<String> names = new ArrayList<String>();
		for (CodeSet codeSet : db.getCodeSetList()) {
			names.add(codeSet.getName());
		}
		return names;
	}

	private CodeSet set(String name) {
		for (CodeSet codeSet : db.getCodeSetList()) {
			if (codeSet.getName().equals(name)) {
				return codeSet;
			}
		}
		return null;
	}

	private void insertSet(String name) {
		// The call inserts a new set, which the tests then find appended at the end of the list.
		db.insertUpdateCodeSet(new CodeSet(-1, null, 4, 4, 30), name, 30);
	}

	/** Stored list positions of the given table, in list order, straight from the database file. */
	private static ArrayList<Integer> positions(String sql, String... args) {
		// Opens a second, read-only connection on the app's amgdb.db file, so positions are read
		// as stored rather than through AMGDatabase; the first column of every row is collected.
		SQLiteDatabase raw = SQLiteDatabase.openDatabase(
				RuntimeEnvironment.getApplication().getDatabasePath("amgdb.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		ArrayList<Integer> positions = new ArrayList<Integer>();
		Cursor cursor = raw.rawQuery(sql, args);
		while (cursor.moveToNext()) {
			positions.add(cursor.getInt(0));
		}
		cursor.close();
		raw.close();
		return positions;
	}

	@Test
	public void codeSetPositionsFollowInsertDropAndDelete() {
		insertSet("A");
		insertSet("B");
		insertSet("C");
		assertEquals(Arrays.asList("Default", "A", "B", "C"), names());

		// dropCodeSet(set, from, to) moves a set from one list index to another: here A moves from
		// 1 to the end at 3, then from 3 to the front at 0.
		db.dropCodeSet(set("A"), 1, 3);
		assertEquals(Arrays.asList("Default", "B", "C", "A"), names());
		db.dropCodeSet(set("A"), 3, 0);
		assertEquals(Arrays.asList("A", "Default", "B", "C"), names());
		// A stale "from" that no longer matches the stored position changes nothing.
		db.dropCodeSet(set("B"), 0, 3);
		assertEquals(Arrays.asList("A", "Default", "B", "C"), names());

		CodeSet b = set("B");
		db.insertUpdateCode(b, null, "0x0001");
		db.deleteCodeSet(b);
		assertEquals(Arrays.asList("A", "Default", "C"), names());
		// Deleting B leaves positions 0 to 2 with no gap, and its code rows, found in cd by the
		// set's id, are gone too.
		assertEquals(Arrays.asList(0, 1, 2), positions("SELECT cdstlp FROM cdst ORDER BY cdstlp"));
		assertTrue(positions("SELECT cdlp FROM cd WHERE _id = ?", String.valueOf(b.getID())).isEmpty());
		insertSet("D");
		// A new set takes the next free position, 3.
		assertEquals(Arrays.asList(0, 1, 2, 3), positions("SELECT cdstlp FROM cdst ORDER BY cdstlp"));

		// An update changes name and size only, in place.
		CodeSet c = set("C");
		assertTrue(db.insertUpdateCodeSet(c, "E", 40));
		assertEquals(Arrays.asList("A", "Default", "E", "D"), names());
		assertEquals(40, set("E").getMarkerSizeMM());
		// A size of 0 is refused and the call reports false.
		assertFalse(db.insertUpdateCodeSet(c, "F", 0));
	}

	@Test
	public void codePositionsArePerSetAndFollowDropDeleteAndReplace() {
		insertSet("A");
		CodeSet a = set("A");
		CodeSet defaultSet = set("Default");
		for (String code : new String[] {"0x0001", "0x0002", "0x0003", "0x0004"}) {
			db.insertUpdateCode(a, null, code);
		}
		// Codes are numbered from 0 within their own set, and Default keeps its eight codes.
		assertEquals(Arrays.asList(0, 1, 2, 3), positions("SELECT cdlp FROM cd WHERE _id = ? ORDER BY cdlp", String.valueOf(a.getID())));
		assertEquals(8, db.getCodesListOfCodeSet(defaultSet).size());

		db.dropCode(a, "0x0001", 0, 2);
		assertEquals(Arrays.asList("0x0002", "0x0003", "0x0001", "0x0004"), db.getCodesListOfCodeSet(a));
		// Code moves work as set moves do: 0x0001 goes from 0 to 2, then 0x0004 from 3 to the
		// front.
		db.dropCode(a, "0x0004", 3, 0);
		assertEquals(Arrays.asList("0x0004", "0x0002", "0x0003", "0x0001"), db.getCodesListOfCodeSet(a));
		// 0x0002 is at index 1, so this stale move changes nothing.
		db.dropCode(a, "0x0002", 0, 3);
		assertEquals(Arrays.asList("0x0004", "0x0002", "0x0003", "0x0001"), db.getCodesListOfCodeSet(a));

		// Passing an old code replaces it in its own place instead of appending a new one.
		db.insertUpdateCode(a, "0x0003", "0x000f");
		assertEquals(Arrays.asList("0x0004", "0x0002", "0x000f", "0x0001"), db.getCodesListOfCodeSet(a));

		db.deleteCode(a, "0x0002");
		assertEquals(Arrays.asList("0x0004", "0x000f", "0x0001"), db.getCodesListOfCodeSet(a));
		// Deleting closes the gap, leaving positions 0 to 2.
		assertEquals(Arrays.asList(0, 1, 2), positions("SELECT cdlp FROM cd WHERE _id = ? ORDER BY cdlp", String.valueOf(a.getID())));
		db.insertUpdateCode(a, null, "0x0005");
		assertEquals(Arrays.asList("0x0004", "0x000f", "0x0001", "0x0005"), db.getCodesListOfCodeSet(a));
		assertEquals(8, db.getCodesListOfCodeSet(defaultSet).size());
	}
}
