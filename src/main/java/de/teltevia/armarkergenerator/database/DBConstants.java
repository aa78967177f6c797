package de.teltevia.armarkergenerator.database;

/**
 * Holds only constants: the database name and version, table and column names, and the CREATE
 * TABLE statements built from them. Some key columns are written as literals in those statements,
 * so KEY_ID and CODE_HEX_VALUE must stay "_id" and "cdhxv".
 */
public abstract class DBConstants {

    // Name der Datenbank
    public static final String DB_NAME = "amgdb";

    // Version der Datenbank
    public static final int DB_VERSION = 1;

    // Universal-KEY
    public static final String KEY_ID = "_id";

    // Names der Tabellen
    public static final String CODE_SET_TABLE = "cdst";
    /**
     * In this table _id refers to the owning code set's _id, and (_id, hex value) is the primary
     * key, so one hex value can appear only once per set but in several sets.
     */
    public static final String CODE_TABLE = "cd";

    /*
     * DBs der CODE_SET_TABLE
     */
    // code set listposition
    public static final String CODE_SET_LIST_POSITION = "cdstlp";
    // code set list name
    public static final String CODE_SET_NAME = "cdstn";
    // code set numColumns
    public static final String CODE_SET_NUM_COLUMNS = "cdstnc";
    // code set numRows
    public static final String CODE_SET_NUM_ROWS = "cdstnr";
    // code set marker size mm
    public static final String CODE_SET_MARKER_SIZE_MM = "cdstmsm";

    /*
     * DBs der CODE_TABLE
     */
    // hex value
    public static final String CODE_HEX_VALUE = "cdhxv";

    // list position
    public static final String CODE_LIST_POSITION = "cdlp";

    // Erzeugen der CODE_SET_TABLE
    // @formatter:off
    public static final String CREATE_CODE_SET_TABLE = "CREATE TABLE " + CODE_SET_TABLE + " ( " +
                "_id INTEGER PRIMARY KEY" + ", " +
                CODE_SET_LIST_POSITION + " INTEGER NOT NULL" + ", " +
                CODE_SET_NAME + " TEXT NOT NULL" + ", " +
                CODE_SET_NUM_COLUMNS + " INTEGER NOT NULL" + ", " +
                CODE_SET_NUM_ROWS + " INTEGER NOT NULL" + ", " +
                CODE_SET_MARKER_SIZE_MM + " INTEGER NOT NULL" + " )";
    // @formatter:on

    // Erzeugen der CODE_TABLE
    // @formatter:off
    public static final String CREATE_CODE_TABLE = "CREATE TABLE " + CODE_TABLE + " ( " +
                KEY_ID + " INTEGER NOT NULL" + ", " +
                CODE_HEX_VALUE + " TEXT NOT NULL" + ", " +
                CODE_LIST_POSITION + " INTEGER NOT NULL" + ", " +
                "FOREIGN KEY (_id) REFERENCES " + CODE_SET_TABLE + "(_id)" + ", " +
                "PRIMARY KEY(_id,cdhxv)" + " )";
    // @formatter:on


}
