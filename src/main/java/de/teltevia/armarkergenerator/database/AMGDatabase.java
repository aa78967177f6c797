/*
 * Stores marker code sets in table cdst and their hex codes in table cd, where a code row's `_id`
 * holds the id of its set. Each list keeps a dense order in a position column: cdstlp for sets,
 * and cdlp for codes within one set. Call openWritable or openReadable before any instance method
 * that reads mDb, and call close afterwards; a static one-permit semaphore is taken on open and
 * returned on close, so only one instance has the database open at a time. New rows are appended
 * at max position plus one, deletes close the gap by shifting later rows down, and drag moves
 * shift the rows between the old and new slot by one. Many errors are caught and dropped, so
 * callers see an empty or partial list or a silent no-op rather than an exception.
 */
package de.teltevia.armarkergenerator.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import de.teltevia.armarkergenerator.R;
import de.teltevia.armarkergenerator.codes.MarkerView.CodeSet;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class AMGDatabase {
	/**
	 * Eight hex strings that actuallyRestoreDefaultCodeSet inserts, in array order, as the codes
	 * of the default 4x4 set. They get positions 0 to 7 because the new set starts with no codes.
	 */
	private static final String[] defaultCodes4x4 = {"0x0690", "0x0272", "0x0b44", "0x10a5", "0x1c44", "0x005a", "0x1228", "0x2129"};
	/**
	 * Static and holding one permit, so it is shared by every instance: a second instance's open
	 * blocks until the first one closes.
	 */
	private static Semaphore mSemaphore = new Semaphore(1);
	private SQLiteDatabase mDb;
	/**
	 * Records whether this instance holds the shared permit, so that releasePermit can return it
	 * at most once.
	 */
	private boolean mHoldsPermit = false;
	/**
	 * Scratch buffer reused by the instance methods. initMContentValues empties it before each
	 * row, so values from an earlier call never leak into the next update or insert.
	 */
	private ContentValues mContentValues;
	private final AMGDBOpenHelper mAMGDBOpenHelper;
	
	
	/**
	 * Thrown by openWritable and openReadable when no open succeeds within the retry window.
	 */
	public static class SQLiteCantOpenDatabaseException extends Exception {
		private static final long serialVersionUID = -3875466651663817762L;
		
		
		public SQLiteCantOpenDatabaseException(String message) {
			super(message);
		}
	}
		
	public AMGDatabase(Context context) {
		mAMGDBOpenHelper = new AMGDBOpenHelper(context, "amgdb.db", null, DBConstants.DB_VERSION);
	}

	public void openWritable() throws SQLiteCantOpenDatabaseException {
		boolean open = false;
		long start= System.currentTimeMillis();
		do {
			// While open is true the loop condition stays true, so after a successful open this
			// break is the only way out of the loop.
			if (open) break;
			// acquire() blocks without a time limit, so the 150 ms budget only bounds retries
			// after failed opens. On failure the permit this instance took is handed back so the
			// next attempt can take it again.
			try { mSemaphore.acquire(); mHoldsPermit = true; mDb = mAMGDBOpenHelper.getWritableDatabase(); open = true; } catch (Exception e) {
				releasePermit();
			}
		} while (open || (System.currentTimeMillis() - start) <= 150);			
		// Reached only when every attempt in the window failed; the failing attempt has already
		// handed back its permit.
		if (!open) throw new SQLiteCantOpenDatabaseException("Could not open writable DB.");
	}

	public void openReadable() throws SQLiteCantOpenDatabaseException  {
		boolean open = false;
		long start= System.currentTimeMillis();
		do {
			if (open) break;
			try { mSemaphore.acquire(); mHoldsPermit = true; mDb = mAMGDBOpenHelper.getReadableDatabase(); open = true; } catch (Exception e) {
				releasePermit();
			}
		} while (open || (System.currentTimeMillis() - start) <= 150);
		if (!open) throw new SQLiteCantOpenDatabaseException("Could not open readable DB.");
	}

	/**
	 * Closes the database before returning the permit, so the next instance to acquire it opens a
	 * fresh handle. Calling it again, or without an open, is harmless: mDb.close() runs again and
	 * the permit is not released twice.
	 */
	public void close() {
		if (mDb != null) mDb.close();
		releasePermit();
	}

	/**
	 * Releases only the permit this instance holds, so a second close(), or one after a failed
	 * open, never frees another instance's permit.
	 */
	private void releasePermit() {
		if (mHoldsPermit) { mHoldsPermit = false; mSemaphore.release(); }
	}

	/**
	 * Null-tolerant and idempotent because of the isClosed check. Several methods below close the
	 * same cursor both in a finally block and afterwards, and the second call is a no-op.
	 */
	protected static void closeCursor(final Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) cursor.close();
	}

	/**
	 * Creates the buffer lazily on first use and otherwise clears it, leaving an empty
	 * ContentValues either way.
	 */
	private void initMContentValues() {
		if (mContentValues == null) {
			mContentValues = new ContentValues();
		} else mContentValues.clear();
	}
	
	/**
	 * Returns the slot after the highest stored position: for positions 0, 1, 2 it returns 3. It
	 * returns 0 when there are no rows, when MAX is NULL, or when the query throws, so the first
	 * row of a list always lands at 0.
	 */
	public static int getNextListPosition(SQLiteDatabase db, String tableName, String listPositionColumnName, Long parentID) {
		int listPosition = 0;
		Cursor resultQuery = null;
		try {
			// With a parentID the filter is on `_id`. In the cd table that column holds the set
			// id, so the maximum is taken only over that set's codes.
			final String sqlQuery = (parentID == null)? "SELECT MAX(" + listPositionColumnName + ") AS MAX_VALUE FROM `" + tableName + '`' : 
				"SELECT MAX(" + listPositionColumnName + ") AS MAX_VALUE FROM `" + tableName + "` WHERE `_id` = '" + parentID + '\'';
			resultQuery = db.rawQuery(sqlQuery, null);
			if (resultQuery.moveToFirst()) {
				final int column = resultQuery.getColumnIndexOrThrow("MAX_VALUE");
				if (!resultQuery.isNull(column)) listPosition = resultQuery.getInt(column) + 1;
			}
		} catch (Exception e) {
		} finally { closeCursor(resultQuery); }
		return listPosition;
	}
	
	/**
	 * Returns false for a null name or a non-positive marker size. Otherwise it returns true
	 * unless an exception is thrown. The name goes into cdstn and the marker size into cdstmsm.
	 */
	public boolean insertUpdateCodeSet(final CodeSet codeSet, final String name, final int markerSize) {
		final long id = codeSet.getID();
		if (name == null || markerSize <= 0) return false;
		final int numColumns = codeSet.getNumColumns();
		final int numRows = codeSet.getNumRows();
		initMContentValues();
		mContentValues.put("cdstn", name);
		mContentValues.put("cdstmsm", markerSize);
		Cursor resultQuery = null;
		try {
			// A positive id that matches a row is updated. Any other id, including 0 or a row that
			// was deleted meanwhile, is inserted as a new row; the id is not put in the values, so
			// the new row gets a fresh `_id`.
			if (id > 0) {
				resultQuery = mDb.rawQuery("SELECT `_id` FROM `cdst` WHERE `_id` = '" + id + '\'', null);
				if (resultQuery.moveToFirst()) {
					// The update writes only cdstn and cdstmsm, so an existing set's column count,
					// row count and list position never change here.
					mDb.update("cdst", mContentValues, "`_id` = '" + id + '\'', null);
				} else {
					mContentValues.put("cdstnc", numColumns);
					mContentValues.put("cdstnr", numRows);
					mContentValues.put("cdstlp", getNextListPosition(mDb, "cdst", "cdstlp", null));
					mDb.insert("cdst", null, mContentValues);
				}
			} else {
				mContentValues.put("cdstnc", numColumns);
				mContentValues.put("cdstnr", numRows);
				mContentValues.put("cdstlp", getNextListPosition(mDb, "cdst", "cdstlp", null));
				mDb.insert("cdst", null, mContentValues);
			}
		} catch (Exception e) { return false; }
		finally {
			closeCursor(resultQuery);
		}
		return true;
	}
	
	/**
	 * Reads every set in ascending cdstlp order. If a column lookup or read throws, the rows read
	 * so far are still returned.
	 */
	public ArrayList<CodeSet> getCodeSetList() {
		final ArrayList<CodeSet> codeSetList = new ArrayList<CodeSet>();
		Cursor resultQuery = mDb.rawQuery("SELECT DISTINCT `_id`, `cdstn`, `cdstlp`, `cdstnc`, `cdstnr`, `cdstmsm` " +
				"FROM `cdst` ORDER BY `cdstlp` ASC", null);
		try {
			final int rowID = resultQuery.getColumnIndexOrThrow("_id");
			final int rowName = resultQuery.getColumnIndexOrThrow("cdstn");
			final int rowNumColumns = resultQuery.getColumnIndexOrThrow("cdstnc");
			final int rowNumRows = resultQuery.getColumnIndexOrThrow("cdstnr");
			final int rowMarkerSize = resultQuery.getColumnIndexOrThrow("cdstmsm");
			while (resultQuery.moveToNext()) codeSetList.add(new CodeSet(resultQuery.getInt(rowID), resultQuery.getString(rowName), resultQuery.getInt(rowNumColumns), resultQuery.getInt(rowNumRows), resultQuery.getInt(rowMarkerSize)));
		} catch (Exception e) {}
		finally {
			closeCursor(resultQuery);
		}
		return codeSetList;
	}
	
	/**
	 * Same query and mapping as the instance version, but on the database passed in rather than
	 * mDb.
	 */
	public static ArrayList<CodeSet> getCodeSetList(final SQLiteDatabase db) {
		final ArrayList<CodeSet> codeSetList = new ArrayList<CodeSet>();
		Cursor resultQuery = db.rawQuery("SELECT DISTINCT `_id`, `cdstn`, `cdstlp`, `cdstnc`, `cdstnr`, `cdstmsm` " +
				"FROM `cdst` ORDER BY `cdstlp` ASC", null);
		try {
			final int rowID = resultQuery.getColumnIndexOrThrow("_id");
			final int rowName = resultQuery.getColumnIndexOrThrow("cdstn");
			final int rowNumColumns = resultQuery.getColumnIndexOrThrow("cdstnc");
			final int rowNumRows = resultQuery.getColumnIndexOrThrow("cdstnr");
			final int rowMarkerSize = resultQuery.getColumnIndexOrThrow("cdstmsm");
			while (resultQuery.moveToNext()) codeSetList.add(new CodeSet(resultQuery.getInt(rowID), resultQuery.getString(rowName), resultQuery.getInt(rowNumColumns), resultQuery.getInt(rowNumRows), resultQuery.getInt(rowMarkerSize)));
		} catch (Exception e) {}
		finally { closeCursor(resultQuery); }
		return codeSetList;
	}
	
	/**
	 * Removes the set and all its codes, then renumbers the later sets. For example, with sets at
	 * positions 0 to 4, deleting position 2 moves 3 to 2 and 4 to 3. A set id that is not found
	 * does nothing.
	 */
	public void deleteCodeSet(final CodeSet codeSet) {
		final long id = codeSet.getID();
		Cursor resultQuery = mDb.rawQuery("SELECT `cdstlp` FROM `cdst` WHERE `_id` = '" + id + '\'', null);
		try {
			if (resultQuery.moveToFirst()) {
				final int currListPos = resultQuery.getInt(resultQuery.getColumnIndexOrThrow("cdstlp"));
				mDb.delete("cdst", "`_id` = '" + id + '\'', null);
				mDb.delete("cd", "`_id` = '" + id + '\'', null);
				// The position was read before the delete, so this query selects exactly the rows
				// behind the removed slot.
				Cursor resultQuery2 = mDb.rawQuery("SELECT `_id`, `cdstlp` FROM `cdst` WHERE `cdstlp` > '" + currListPos + '\'', null);
				try {
					while (resultQuery2.moveToNext()) {
						initMContentValues();
						final int currID = resultQuery2.getInt(resultQuery2.getColumnIndexOrThrow("_id"));
						final int currCodeListPos = resultQuery2.getInt(resultQuery2.getColumnIndexOrThrow("cdstlp"));
						mContentValues.put("cdstlp", currCodeListPos - 1);
						mDb.update("cdst", mContentValues, "`_id` = '" + currID + '\'', null);
					}
				} catch (Exception e) {}
				finally { closeCursor(resultQuery2); }
			}
		} catch (Exception e) {}
		finally { closeCursor(resultQuery); }			
	}
	
	/**
	 * Moves a set from fromListPos to toListPos and shifts the sets in between. Nothing happens if
	 * the two positions are equal, or if the set's stored position is no longer fromListPos.
	 */
	public void dropCodeSet(final CodeSet codeSet, final int fromListPos, final int toListPos) {
		if (fromListPos != toListPos) {
			final long id = codeSet.getID();
			Cursor resultQuery = mDb.rawQuery("SELECT `_id`, `cdstlp` FROM `cdst` WHERE `_id` = '" + id + '\'', null);
			try {
				if (resultQuery.moveToFirst()) {
					final int currListPos = resultQuery.getInt(resultQuery.getColumnIndexOrThrow("cdstlp"));
					// Only acts when the database still has the set at the position the caller
					// dragged it from.
					if (currListPos == fromListPos) {
						initMContentValues();
						mContentValues.put("cdstlp", toListPos);
						mDb.update("cdst", mContentValues, "`_id` = '" + id + '\'', null);
						String updateConstraint;
						int updateValue;
						// Moving down, from 1 to 3: the moved set becomes 3, and the sets at 2 and
						// 3 drop to 1 and 2. The moved row is excluded by `_id`, because its new
						// value 3 already lies inside the shifted range.
						if (fromListPos < toListPos) {							
							updateConstraint = "WHERE `_id` != '" + id + "' AND `cdstlp` > '" +fromListPos + "' AND `cdstlp` <= '" +toListPos + '\'';
							updateValue = -1;
						} else {
							// Moving up, from 3 to 1: the sets at 1 and 2 rise to 2 and 3, and the
							// moved set takes 1.
							updateConstraint = "WHERE `_id` != '" + id + "' AND `cdstlp` >= '" +toListPos + "' AND `cdstlp` < '" +fromListPos + '\'';
							updateValue = 1;
						}
						Cursor resultQuery2 = mDb.rawQuery("SELECT `_id`, `cdstlp` FROM `cdst` " + updateConstraint, null);
						try {
							while (resultQuery2.moveToNext()) {
								initMContentValues();
								final int currID = resultQuery2.getInt(resultQuery2.getColumnIndexOrThrow("_id"));
								final int currCodeSetListPos = resultQuery2.getInt(resultQuery2.getColumnIndexOrThrow("cdstlp"));
								mContentValues.put("cdstlp", currCodeSetListPos + updateValue);
								mDb.update("cdst", mContentValues, "`_id` = '" + currID + '\'', null);
							}
						} catch (Exception e) {}
						finally { closeCursor(resultQuery2); }
					}
				}
			} catch (Exception e) {}
			finally { closeCursor(resultQuery); }
		}
	}
	
	/**
	 * Does nothing unless the id is positive, newHexValue is non-null and the set exists. An
	 * existing oldHexValue in the set is renamed in place and keeps its position. Otherwise the
	 * new value is appended at the set's next code position.
	 */
	public void insertUpdateCode(final CodeSet codeSet, final String oldHexValue, final String newHexValue) {
		final long id = codeSet.getID();
		if (id > 0 && newHexValue != null) {
			Cursor resultQuery = mDb.rawQuery("SELECT `_id` FROM `cdst` WHERE `_id` = '" + id + '\'', null);
			if (resultQuery.moveToFirst()) {
				initMContentValues();								
				mContentValues.put("cdhxv", newHexValue);
				Cursor resultQuery2 = null;
				try {
					// Codes are addressed by set id plus hex value. The bound `?` carries the hex
					// string, while the id is written into the SQL text.
					if (oldHexValue != null) {
						resultQuery2 = mDb.rawQuery("SELECT `_id` FROM `cd` WHERE `_id` = '" + id + "' AND `cdhxv` = ?", new String[] {oldHexValue});
						if (resultQuery2.moveToFirst()) mDb.update("cd", mContentValues, "`_id` = '" + id + "' AND `cdhxv` = ?", new String[] {oldHexValue});
						else { 
							mContentValues.put("_id", id);
							mContentValues.put("cdlp", getNextListPosition(mDb, "cd", "cdlp", id));
							mDb.insert("cd", null, mContentValues);							
						}
					} else {
						mContentValues.put("_id", id);
						mContentValues.put("cdlp", getNextListPosition(mDb, "cd", "cdlp", id));
						mDb.insert("cd", null, mContentValues);
					}
				} catch (Exception e) {}
				finally {
					closeCursor(resultQuery);
					closeCursor(resultQuery2);
				}
			}
			closeCursor(resultQuery);
		}		
	}
	
	/**
	 * Returns the set's hex values in ascending cdlp order. The list is empty if the set does not
	 * exist.
	 */
	public ArrayList<String> getCodesListOfCodeSet(final CodeSet codeSet) {
		final long id = codeSet.getID();
		final ArrayList<String> hexValuesList = new ArrayList<String>();
		Cursor resultQuery = mDb.rawQuery("SELECT `_id` FROM `cdst` WHERE `_id` = '" + id + '\'', null);
		if (resultQuery.moveToFirst()) {
			Cursor resultQuery2 = null;
			try {
				resultQuery2 = mDb.rawQuery("SELECT `cdhxv`, `cdlp` FROM `cd` WHERE `_id` = '" + id + "' ORDER BY `cdlp` ASC", null);	
				final int rowHexValue = resultQuery2.getColumnIndexOrThrow("cdhxv");
				while (resultQuery2.moveToNext()) hexValuesList.add(resultQuery2.getString(rowHexValue));
			} catch (Exception e) {}
			finally {
				closeCursor(resultQuery);
				closeCursor(resultQuery2);
			}
		}
		closeCursor(resultQuery);
		return hexValuesList;
	}
	
	/**
	 * Deletes one code from the set and moves each later code in that set up one position. Nothing
	 * happens for a non-positive id, a null hex value, an unknown set or an unknown code.
	 */
	public void deleteCode(final CodeSet codeSet, final String hexValue) {
		final long id = codeSet.getID();
		if (id > 0 && hexValue != null) {
			Cursor resultQuery = mDb.rawQuery("SELECT `_id` FROM `cdst` WHERE `_id` = '" + id + '\'', null);
			if (resultQuery.moveToFirst()) {
				Cursor resultQuery2 = null;
				try {
					resultQuery2 = mDb.rawQuery("SELECT `cdlp` FROM `cd` WHERE `_id` = '" + id + "' AND `cdhxv` = ?", new String[] {hexValue});	
					if (resultQuery2.moveToFirst()) {
						final int currListPos = resultQuery2.getInt(resultQuery2.getColumnIndexOrThrow("cdlp"));
						mDb.delete("cd", "`_id` = '" + id + "' AND `cdhxv` = ?", new String[] {hexValue});
						Cursor resultQuery3 = mDb.rawQuery("SELECT `cdhxv`, `cdlp` FROM `cd` WHERE `_id` = '" + id + "' AND `cdlp` > '" + currListPos + '\'', null);
						try {
							while (resultQuery3.moveToNext()) {
								initMContentValues();
								final String currHexValue = resultQuery3.getString(resultQuery3.getColumnIndexOrThrow("cdhxv"));
								final int currCodeListPos = resultQuery3.getInt(resultQuery3.getColumnIndexOrThrow("cdlp"));
								mContentValues.put("cdlp", currCodeListPos - 1);
								// Each later row is updated by set id plus its own hex value, so
								// the renumbering depends on hex values being distinct within a
								// set.
								mDb.update("cd", mContentValues, "`_id` = '" + id + "' AND `cdhxv` = ?", new String[] {currHexValue});
							}
						} catch (Exception e) {}
						finally { closeCursor(resultQuery3); }
					}
				} catch (Exception e) {}
				finally {
					closeCursor(resultQuery);
					closeCursor(resultQuery2);
				}
			}
			closeCursor(resultQuery);
		}
	}
	
	/**
	 * Works like dropCodeSet, but only within one set and only on the code with this hex value.
	 * The same down and up range rules apply to cdlp.
	 */
	public void dropCode(final CodeSet codeSet, final String hexValue, final int fromListPos, final int toListPos) {
		if (fromListPos != toListPos) {
			final long id = codeSet.getID();
			Cursor resultQuery = mDb.rawQuery("SELECT `_id` FROM `cdst` WHERE `_id` = '" + id + '\'', null);
			Cursor resultQuery2 = null;
			try {
				if (resultQuery.moveToFirst()) {
					resultQuery2 = mDb.rawQuery("SELECT `cdlp` FROM `cd` WHERE `_id` = '" + id + "' AND `cdhxv` = ?", new String[] {hexValue});	
					if (resultQuery2.moveToFirst()) {
						final int currListPos = resultQuery2.getInt(resultQuery2.getColumnIndexOrThrow("cdlp"));
						if (currListPos == fromListPos) {
							initMContentValues();
							mContentValues.put("cdlp", toListPos);
							mDb.update("cd", mContentValues, "`_id` = '" + id + "' AND `cdhxv` = ?", new String[] {hexValue});
							String updateConstraint;
							int updateValue;
							if (fromListPos < toListPos) {
								// The single `?` in either constraint is bound to hexValue, which
								// leaves the moved code out of the shift.
								updateConstraint = "WHERE `_id` = '" + id + "' AND `cdhxv` != ? AND `cdlp` > '" + fromListPos + "' AND `cdlp` <= '" + toListPos + '\'';
								updateValue = -1;
								
							} else {
								updateConstraint = "WHERE `_id` = '" + id + "' AND `cdhxv` != ? AND `cdlp` >= '" +toListPos + "' AND `cdlp` < '" +fromListPos + '\'';
								updateValue = 1;
							}
							final Cursor resultQuery3 = mDb.rawQuery("SELECT `cdhxv`, `cdlp` FROM `cd` " + updateConstraint, new String[] {hexValue});
							try {
								while (resultQuery3.moveToNext()) {
									initMContentValues();
									final String currHexValue = resultQuery3.getString(resultQuery3.getColumnIndexOrThrow("cdhxv"));
									final int currCodeSetListPos = resultQuery3.getInt(resultQuery3.getColumnIndexOrThrow("cdlp"));
									mContentValues.put("cdlp", currCodeSetListPos + updateValue);
									mDb.update("cd", mContentValues, "`_id` = '" + id + "' AND `cdhxv` = ?", new String[] {currHexValue});
								}
							} catch (Exception e) {}
							finally { closeCursor(resultQuery3); }
						}
					}
				}
			} catch (Exception e) {}
			finally {
				closeCursor(resultQuery);
				closeCursor(resultQuery2);
			}
		}
	}
	
	/**
	 * Uses this instance's mDb, so it must have been opened with openWritable.
	 */
	public boolean restoreDefaultCodeSet(final Context context) {
		return restoreDefaultCodeSet(context, mDb);
	}
	
	/**
	 * Restore the default 4x4 code set.
	 * Do nothing if such <CodeSet> name/set-dimension pair already exists!
	 * <strong>Make sure <code>db</code> is writable!</strong>
	 * 
	 * @param db <strong>must</strong> be writable database
	 */
	public static boolean restoreDefaultCodeSet(final Context context, final SQLiteDatabase db) {
		final String defaultCodeSetName = context.getString(R.string.code_sets_default_set_name);
		final int defaultCodeSetNumColumns = 4;
		final int defaultCodeSetNumRows = 4;
		final int defaultCodeSetMarkerSize = 30;
		boolean reallyImportDefault = true;
		final ArrayList<CodeSet> codeSets = getCodeSetList(db);
		if (codeSets != null) {
			for (final CodeSet codeSet : codeSets) {
				final String codeSetName = codeSet.getName();
				// A match requires both the localized default name and a 4x4 size. A set with the
				// same name but another size does not block the restore.
				if (codeSetName.equals(defaultCodeSetName) && codeSet.getNumColumns() == defaultCodeSetNumColumns && codeSet.getNumRows() == defaultCodeSetNumRows) {
					reallyImportDefault = false;
					break;
				}
			}
			if (reallyImportDefault) return actuallyRestoreDefaultCodeSet(db, defaultCodeSetName, defaultCodeSetNumColumns, defaultCodeSetNumRows, defaultCodeSetMarkerSize, defaultCodes4x4);
			// Shows a short toast and returns false when a default set already exists.
			Toast.makeText(context, R.string.code_sets_default_set_already_exists, Toast.LENGTH_SHORT).show();
		}
		return false;
	}
	
	/**
	 * Inserts the set at the end of the set list, then looks up its new `_id` by name and
	 * dimensions to attach the codes.
	 */
	private static boolean actuallyRestoreDefaultCodeSet(final SQLiteDatabase db, final String codeSetName, final int numColumns, final int numRows, 
			final int markerSizeMM, final String[] codeList) {
		final ContentValues contentValues = new ContentValues();
		contentValues.put("cdstn", codeSetName);
		contentValues.put("cdstlp", getNextListPosition(db, "cdst", "cdstlp", null));
		contentValues.put("cdstnc", numColumns);
		contentValues.put("cdstnr", numRows);
		contentValues.put("cdstmsm", markerSizeMM);
		db.insert("cdst", null, contentValues);
		
		// The caller has just made sure no other set has this name and size, so the first match is
		// the row inserted above. If the insert failed, nothing matches and the method returns
		// false.
		final Cursor resultQuery = db.rawQuery("SELECT `_id` FROM `cdst` " +
				"WHERE `cdstn` = ? AND `cdstnc` = '" + numColumns + "' " +
						"AND `cdstnr` = '" + numRows + '\'', new String[] {codeSetName});
		if (resultQuery.moveToFirst()) {
			try {
				final long id = resultQuery.getInt(resultQuery.getColumnIndexOrThrow("_id"));
				for (int i = 0; i < codeList.length; i++) {
					contentValues.clear();
					contentValues.put("_id", id);
					contentValues.put("cdhxv", codeList[i]);
					// Each lookup sees the codes inserted before it, so positions come out as 0,
					// 1, 2 and so on in array order.
					contentValues.put("cdlp", getNextListPosition(db, "cd", "cdlp", id));					
					db.insert("cd", null, contentValues);
				}
				// Returning inside the try still runs the finally block, so the cursor is closed;
				// the closeCursor call after the if block handles the no-match path.
				return true;
			} catch (Exception e) {}
			finally { closeCursor(resultQuery); }
		}
		closeCursor(resultQuery);
		return false;
	}
	
}
