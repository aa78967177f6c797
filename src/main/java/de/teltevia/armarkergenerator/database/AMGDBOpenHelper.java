/*
 * Wraps SQLiteOpenHelper so that, when the database file is first created, onCreate builds the
 * code set and code tables and then seeds the default set into them, in that order because the
 * seed is written into those tables.
 */
package de.teltevia.armarkergenerator.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the code set and code tables and fills in the default 4x4 code set on a new install.
 */
public class AMGDBOpenHelper extends SQLiteOpenHelper {
	/**
	 * onCreate is handed only the database, so the context needed for restoring the default set is
	 * kept from the constructor.
	 */
	private final Context mContext;

	public AMGDBOpenHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DBConstants.CREATE_CODE_SET_TABLE);
		db.execSQL(DBConstants.CREATE_CODE_TABLE);
		AMGDatabase.restoreDefaultCodeSet(mContext, db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version 1 is the only version so far.
	}
}
