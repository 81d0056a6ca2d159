/*
 * Creates and seeds the app's SQLite database through Android's SQLiteOpenHelper. On first open
 * the framework calls onCreate, which creates the elements, actions and codes tables and then
 * fills two of them with starting rows. initNextButton and initCodesTable each wrap one loader in
 * a nested transaction: loadNextButton adds one elements row, and loadCodes adds 122 codes rows
 * from a single reused prepared statement. A change of DATABASE_VERSION in either direction makes
 * onUpgrade or onDowngrade drop all three tables and rerun onCreate, so stored rows are lost and
 * the seed rows are rebuilt. This class inserts no rows into actions.
 */
package com.norsanex.bjcontrol.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.norsanex.bjcontrol.constants.AppConstants;

import java.util.Calendar;

/**
 * The framework opens the file named by AppConstants.DATABASE_NAME lazily, on the first
 * getReadableDatabase or getWritableDatabase call, and only then runs the create, upgrade or
 * downgrade callbacks below.
 */
public class DDSQLLiteHelper extends SQLiteOpenHelper {

    // *******CONSTANTS***********
    private static final int DATABASE_VERSION = 1;

    /**
     * Column types follow SQLite affinity rules rather than strict types. VARCHAR(255) and
     * VARCHAR(8) get TEXT affinity with no length check. LONG contains none of the affinity
     * keywords, so dateCreated gets NUMERIC affinity and a bound string such as "12345" is stored
     * as the integer 12345. Inserts that omit a column pick up the defaults here: favorite 0,
     * visible 1, colorFilter 0, numRows and numColumns 3, titleVisible 1. type, dateCreated and
     * imagePath are NOT NULL with no default, so every insert must supply them.
     */
    private static String createElementsTable = "CREATE TABLE elements " +
            "(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
            "title VARCHAR(255), " +
            "dateCreated LONG NOT NULL, " +
            "type INTEGER NOT NULL, " +
            "idParent INTEGER, " +
            "favorite INTEGER DEFAULT 0, " +
            "displayOrder INTEGER, " +
            "favoriteDisplayOrder INTEGER, " +
            "visible INTEGER DEFAULT 1, " +
            "backgroundColor VARCHAR(8), " +
            "textColor VARCHAR(8), " +
            "foregroundColor VARCHAR(8), " +
            "imagePath VARCHAR(255) NOT NULL, " +
            "colorFilter INTEGER DEFAULT 0," +
            "numRows INTEGER DEFAULT 3, " +
            "numColumns INTEGER DEFAULT 3, " +
            "titleVisible INTEGER DEFAULT 1, " +
            "idJump INTEGER" +
            ")";

    /**
     * Created empty. enabler, type and dateCreated are NOT NULL with no default, so any insert
     * must supply them or SQLite rejects the row. AUTOINCREMENT keeps ids increasing and never
     * reuses the id of a deleted row.
     */
    private static String createActionsTable = "CREATE TABLE actions " +
            "(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "dateCreated LONG NOT NULL, " +
            "idParent INTEGER, " +
            "displayOrder INTEGER, " +
            "enabler INTEGER NOT NULL, " +
            "selector INTEGER, " +
            "function INTEGER, " +
            "execution INTEGER, " +
            "execution_time INTEGER, " +
            "idCode INTEGER, " +
            "switcher INTEGER, " +
            "name VARCHAR(255), " +
            "type INTEGER NOT NULL, " +
            "rf INTEGER, " +
            "ir VARCHAR(255), " +
            "ir2 VARCHAR(255), " +
            "conPin INTEGER, " +
            "conTemp INTEGER" +
            ")";

    /**
     * Holds the rows that loadCodes seeds. Only enabler and idCode are required, so selector,
     * function and execution may be NULL, and the seed relies on that for rows that bind only some
     * of them. No column is UNIQUE, so the schema itself does not stop two rows from sharing an
     * idCode.
     */
    private static String createCodesTable = "CREATE TABLE codes " +
            "(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "enabler INTEGER NOT NULL, " +
            "selector INTEGER, " +
            "function INTEGER, " +
            "execution INTEGER, " +
            "idCode INTEGER NOT NULL" +
            ")";

    private Context context;

    /**
     * Passes a null CursorFactory, so the framework's default cursors are used; no file is opened
     * or created here.
     */
    public DDSQLLiteHelper(Context context) {
        super(context, AppConstants.DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * SQLiteOpenHelper calls this only when the file has no stored version yet, inside a
     * transaction the framework has already begun, so the transactions started below nest in it.
     * Only SQLiteException is caught, and it is only logged. If one CREATE fails, the statements
     * after it are skipped and the caller of getWritableDatabase sees no exception.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        try {
            Log.d(AppConstants.TAG, "Creating database");

            // The three tables must exist before the seed steps run, since both loaders insert
            // into them.
            database.execSQL(createElementsTable);
            database.execSQL(createActionsTable);
            database.execSQL(createCodesTable);

            // Seeds the single elements row first, then the codes rows. Each step catches its own
            // exceptions, so a failure in the first does not stop the second from running.
            initNextButton(database);

            initCodesTable(database);

        } catch (SQLiteException e) {
            Log.e(AppConstants.TAG, "SqlLiteHelper onCreate: " + e.getMessage());
        }
    }

    /**
     * Begins a transaction in immediate mode. Because onCreate already runs inside the framework's
     * transaction, this one nests rather than starting a new one. Any exception from
     * loadNextButton is printed and swallowed. In that case setTransactionSuccessful is skipped,
     * so the insert is not committed.
     */
    private void initNextButton(SQLiteDatabase database) {
        database.beginTransactionNonExclusive();
        try {
            loadNextButton(database);
            // Marks the nested transaction clean only after the insert has completed; an exception
            // jumps past this line.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // endTransaction runs on every path, success or failure, keeping each begin paired
            // with an end on this connection.
            database.endTransaction();
        }
    }

    /**
     * Same pattern as initNextButton, applied to the 122 codes inserts. They commit together with
     * the enclosing transaction, or, if any insert throws, none of them are committed because
     * setTransactionSuccessful is skipped.
     */
    private void initCodesTable(SQLiteDatabase database) {
        database.beginTransactionNonExclusive();
        try {
            loadCodes(database);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Runs when DATABASE_VERSION is higher than the stored version. No migration is attempted: all
     * three tables are dropped and onCreate rebuilds the schema and seed rows, so every stored
     * element and action is lost. The framework only calls this on a version change, so the
     * inequality check matters only for a direct call with equal versions, which then does
     * nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            Log.d(AppConstants.TAG, "Upgrading database from version "
                    + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            if(oldVersion != newVersion) {
                // IF EXISTS keeps each drop from failing when a table was never created.
                db.execSQL("DROP TABLE IF EXISTS elements;");
                db.execSQL("DROP TABLE IF EXISTS actions;");
                db.execSQL("DROP TABLE IF EXISTS codes;");
                // Reusing onCreate keeps a single definition of the schema and seed. Exceptions
                // inside it are caught and logged there, so the catch below mainly sees failures
                // of the DROP statements.
                onCreate(db);
            }

        } catch (Exception e) {
            Log.e(AppConstants.TAG, "SqlLiteHelper onUpgrade: " + e.getMessage());
        }
    }

    /**
     * The SQLiteOpenHelper default throws SQLiteException on a downgrade, which would leave the
     * database unopenable after installing a build with a lower DATABASE_VERSION. This override
     * instead wipes and recreates the tables exactly as onUpgrade does.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            Log.d(AppConstants.TAG, "Downgrading database from version "
                    + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            if(oldVersion != newVersion) {
                db.execSQL("DROP TABLE IF EXISTS elements;");
                db.execSQL("DROP TABLE IF EXISTS actions;");
                db.execSQL("DROP TABLE IF EXISTS codes;");
                onCreate(db);
            }

        } catch (Exception e) {
            Log.e(AppConstants.TAG, "SqlLiteHelper onDowngrade: " + e.getMessage());
        }
    }

    /**
     * Inserts one elements row with type 3, favorite 1, favoriteDisplayOrder 0 and imagePath "1".
     * Columns left out of the INSERT take their schema default (visible 1, numRows 3, numColumns
     * 3, titleVisible 1, colorFilter 0), or NULL where there is none (title, idParent,
     * displayOrder, the colors, idJump). On a freshly created table its AUTOINCREMENT id is 1.
     */
    private void loadNextButton(SQLiteDatabase database) {
        String sql = "INSERT INTO elements (type, dateCreated, favorite, favoriteDisplayOrder, imagePath) " +
                "VALUES(?, ?, ?, ?, ?)";

        SQLiteStatement stmt = database.compileStatement(sql);
        // Values are bound as text. INTEGER affinity converts "3", "1" and "0" to integers when
        // stored, while imagePath has TEXT affinity and stays the string "1".
        stmt.bindString(1, "3");
        // Epoch milliseconds, independent of the device time zone. The NUMERIC affinity of the
        // LONG column stores the digit string as an integer, so it compares and sorts numerically.
        stmt.bindString(2, "" + Calendar.getInstance().getTimeInMillis());
        stmt.bindString(3, "1");
        stmt.bindString(4, "" + 0);
        stmt.bindString(5, "1");
        stmt.execute();
        stmt.clearBindings();
        // Releases the compiled statement; the row is already written by execute.
        stmt.close();
    }

    /**
     * Compiles the INSERT once and reuses it for all 122 rows. Each row binds only the parameters
     * it needs, and clearBindings then resets every parameter to NULL, so anything a row leaves
     * unbound is inserted as NULL. Without the reset, a value such as function 2000 from one row
     * would carry into the next row that omits it. The rows fall into groups: enabler 0 (4 rows),
     * enabler 4 (48), enabler 2 (23), enabler 3 (23) and enabler 1 (24).
     */
    private void loadCodes(SQLiteDatabase database) {
        String sql = "INSERT INTO codes (enabler, selector, function, execution, idCode) " +
                "VALUES(?, ?, ?, ?, ?)";

        SQLiteStatement stmt = database.compileStatement(sql);

        // Enabler 0 group: selector 0 to 3 maps to idCode 24 to 27, with function and execution
        // left NULL.
        stmt.bindString(1, "0");
        stmt.bindString(2, "0");
        stmt.bindString(5, "24");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "0");
        stmt.bindString(2, "1");
        stmt.bindString(5, "25");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "0");
        stmt.bindString(2, "2");
        stmt.bindString(5, "26");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "0");
        stmt.bindString(2, "3");
        stmt.bindString(5, "27");
        stmt.execute();
        stmt.clearBindings();

        // Enabler 4, function 2000: selector s from 0 to 15 maps to idCode 74 + s, so selector 5
        // gives 79; execution stays NULL.
        stmt.bindString(1, "4");
        stmt.bindString(2, "0");
        stmt.bindString(3, "2000");
        stmt.bindString(5, "74");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "4");
        stmt.bindString(2, "1");
        stmt.bindString(3, "2000");
        stmt.bindString(5, "75");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "4");
        stmt.bindString(2, "2");
        stmt.bindString(3, "2000");
        stmt.bindString(5, "76");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "4");
        stmt.bindString(2, "3");
        stmt.bindString(3, "2000");
        stmt.bindString(5, "77");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "4");
        stmt.bindString(2, "4");
        stmt.bindString(3, "2000");
        stmt.bindString(5, "78");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "4");
        stmt.bindString(2, "5");
        stmt.bindString(3, "2000");
        stmt.bindString(5, "79");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "4");
        stmt.bindString(2, "6");
        stmt.bindString(3, "2000");
        stmt.bindString(5, "80");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "4");
        stmt.bindString(2, "7");
        stmt.bindString(3, "2000");
        stmt.bindString(5, "81");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "4");
        stmt.bindString(2, "8");
        stmt.bindString(3, "2000");
        stmt.bindString(5, "82");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "4");
        stmt.bindString(2, "9");
        stmt.bindString(3, "2000");
        stmt.bindString(5, "83");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "4");
        stmt.bindString(2, "10");
        stmt.bindString(3, "2000");
        stmt.bindString(5, "84");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "4");
        stmt.bindString(2, "11");
        stmt.bindString(3, "2000");
        stmt.bindString(5, "85");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "4");
        stmt.bindString(2, "12");
        stmt.bindString(3, "2000");
        stmt.bindString(5, "86");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "4");
        stmt.bindString(2, "13");
        stmt.bindString(3, "2000");
        stmt.bindString(5, "87");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "4");
        stmt.bindString(2, "14");
        stmt.bindString(3, "2000");
        stmt.bindString(5, "88");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "4");
        stmt.bindString(2, "15");
        stmt.bindString(3, "2000");
        stmt.bindString(5, "89");
        stmt.execute();
        stmt.clearBindings();

        // Function 2001 repeats the same 16 selectors with idCode 58 + s, so selector 15 gives 73.
        stmt.bindString(1, "4");
        stmt.bindString(2, "0");
        stmt.bindString(3, "2001");
        stmt.bindString(5, "58");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "4");
        stmt.bindString(2, "1");
        stmt.bindString(3, "2001");
        stmt.bindString(5, "59");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "4");
        stmt.bindString(2, "2");
        stmt.bindString(3, "2001");
        stmt.bindString(5, "60");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "4");
        stmt.bindString(2, "3");
        stmt.bindString(3, "2001");
        stmt.bindString(5, "61");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "4");
        stmt.bindString(2, "4");
        stmt.bindString(3, "2001");
        stmt.bindString(5, "62");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "4");
        stmt.bindString(2, "5");
        stmt.bindString(3, "2001");
        stmt.bindString(5, "63");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "4");
        stmt.bindString(2, "6");
        stmt.bindString(3, "2001");
        stmt.bindString(5, "64");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "4");
        stmt.bindString(2, "7");
        stmt.bindString(3, "2001");
        stmt.bindString(5, "65");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "4");
        stmt.bindString(2, "8");
        stmt.bindString(3, "2001");
        stmt.bindString(5, "66");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "4");
        stmt.bindString(2, "9");
        stmt.bindString(3, "2001");
        stmt.bindString(5, "67");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "4");
        stmt.bindString(2, "10");
        stmt.bindString(3, "2001");
        stmt.bindString(5, "68");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "4");
        stmt.bindString(2, "11");
        stmt.bindString(3, "2001");
        stmt.bindString(5, "69");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "4");
        stmt.bindString(2, "12");
        stmt.bindString(3, "2001");
        stmt.bindString(5, "70");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "4");
        stmt.bindString(2, "13");
        stmt.bindString(3, "2001");
        stmt.bindString(5, "71");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "4");
        stmt.bindString(2, "14");
        stmt.bindString(3, "2001");
        stmt.bindString(5, "72");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "4");
        stmt.bindString(2, "15");
        stmt.bindString(3, "2001");
        stmt.bindString(5, "73");
        stmt.execute();
        stmt.clearBindings();

        // Function 2002 uses idCode 28 + s. Its range of 28 to 43 sits just above the enabler 0
        // codes and below the 58 to 73 block, leaving 44 to 57 unused by the seed.
        stmt.bindString(1, "4");
        stmt.bindString(2, "0");
        stmt.bindString(3, "2002");
        stmt.bindString(5, "28");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "4");
        stmt.bindString(2, "1");
        stmt.bindString(3, "2002");
        stmt.bindString(5, "29");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "4");
        stmt.bindString(2, "2");
        stmt.bindString(3, "2002");
        stmt.bindString(5, "30");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "4");
        stmt.bindString(2, "3");
        stmt.bindString(3, "2002");
        stmt.bindString(5, "31");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "4");
        stmt.bindString(2, "4");
        stmt.bindString(3, "2002");
        stmt.bindString(5, "32");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "4");
        stmt.bindString(2, "5");
        stmt.bindString(3, "2002");
        stmt.bindString(5, "33");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "4");
        stmt.bindString(2, "6");
        stmt.bindString(3, "2002");
        stmt.bindString(5, "34");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "4");
        stmt.bindString(2, "7");
        stmt.bindString(3, "2002");
        stmt.bindString(5, "35");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "4");
        stmt.bindString(2, "8");
        stmt.bindString(3, "2002");
        stmt.bindString(5, "36");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "4");
        stmt.bindString(2, "9");
        stmt.bindString(3, "2002");
        stmt.bindString(5, "37");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "4");
        stmt.bindString(2, "10");
        stmt.bindString(3, "2002");
        stmt.bindString(5, "38");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "4");
        stmt.bindString(2, "11");
        stmt.bindString(3, "2002");
        stmt.bindString(5, "39");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "4");
        stmt.bindString(2, "12");
        stmt.bindString(3, "2002");
        stmt.bindString(5, "40");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "4");
        stmt.bindString(2, "13");
        stmt.bindString(3, "2002");
        stmt.bindString(5, "41");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "4");
        stmt.bindString(2, "14");
        stmt.bindString(3, "2002");
        stmt.bindString(5, "42");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "4");
        stmt.bindString(2, "15");
        stmt.bindString(3, "2002");
        stmt.bindString(5, "43");
        stmt.execute();
        stmt.clearBindings();

        // The enabler 2 group binds no selector, so selector and execution are NULL. Function 1000
        // + k maps to idCode 90 + k for k from 0 to 22, ending at 1022 and 112.
        stmt.bindString(1, "2");
        stmt.bindString(3, "1000");
        stmt.bindString(5, "90");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "2");
        stmt.bindString(3, "1001");
        stmt.bindString(5, "91");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "2");
        stmt.bindString(3, "1002");
        stmt.bindString(5, "92");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "2");
        stmt.bindString(3, "1003");
        stmt.bindString(5, "93");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "2");
        stmt.bindString(3, "1004");
        stmt.bindString(5, "94");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "2");
        stmt.bindString(3, "1005");
        stmt.bindString(5, "95");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "2");
        stmt.bindString(3, "1006");
        stmt.bindString(5, "96");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "2");
        stmt.bindString(3, "1007");
        stmt.bindString(5, "97");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "2");
        stmt.bindString(3, "1008");
        stmt.bindString(5, "98");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "2");
        stmt.bindString(3, "1009");
        stmt.bindString(5, "99");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "2");
        stmt.bindString(3, "1010");
        stmt.bindString(5, "100");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "2");
        stmt.bindString(3, "1011");
        stmt.bindString(5, "101");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "2");
        stmt.bindString(3, "1012");
        stmt.bindString(5, "102");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "2");
        stmt.bindString(3, "1013");
        stmt.bindString(5, "103");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "2");
        stmt.bindString(3, "1014");
        stmt.bindString(5, "104");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "2");
        stmt.bindString(3, "1015");
        stmt.bindString(5, "105");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "2");
        stmt.bindString(3, "1016");
        stmt.bindString(5, "106");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "2");
        stmt.bindString(3, "1017");
        stmt.bindString(5, "107");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "2");
        stmt.bindString(3, "1018");
        stmt.bindString(5, "108");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "2");
        stmt.bindString(3, "1019");
        stmt.bindString(5, "109");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "2");
        stmt.bindString(3, "1020");
        stmt.bindString(5, "110");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "2");
        stmt.bindString(3, "1021");
        stmt.bindString(5, "111");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "2");
        stmt.bindString(3, "1022");
        stmt.bindString(5, "112");
        stmt.execute();
        stmt.clearBindings();

        // Enabler 3 reuses the function values 1000 to 1022 but maps them to idCode 1 + k, so
        // function 1010 gives 11. Only the enabler column tells these rows apart from the enabler
        // 2 rows with the same function.
        stmt.bindString(1, "3");
        stmt.bindString(3, "1000");
        stmt.bindString(5, "1");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "3");
        stmt.bindString(3, "1001");
        stmt.bindString(5, "2");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "3");
        stmt.bindString(3, "1002");
        stmt.bindString(5, "3");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "3");
        stmt.bindString(3, "1003");
        stmt.bindString(5, "4");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "3");
        stmt.bindString(3, "1004");
        stmt.bindString(5, "5");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "3");
        stmt.bindString(3, "1005");
        stmt.bindString(5, "6");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "3");
        stmt.bindString(3, "1006");
        stmt.bindString(5, "7");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "3");
        stmt.bindString(3, "1007");
        stmt.bindString(5, "8");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "3");
        stmt.bindString(3, "1008");
        stmt.bindString(5, "9");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "3");
        stmt.bindString(3, "1009");
        stmt.bindString(5, "10");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "3");
        stmt.bindString(3, "1010");
        stmt.bindString(5, "11");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "3");
        stmt.bindString(3, "1011");
        stmt.bindString(5, "12");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "3");
        stmt.bindString(3, "1012");
        stmt.bindString(5, "13");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "3");
        stmt.bindString(3, "1013");
        stmt.bindString(5, "14");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "3");
        stmt.bindString(3, "1014");
        stmt.bindString(5, "15");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "3");
        stmt.bindString(3, "1015");
        stmt.bindString(5, "16");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "3");
        stmt.bindString(3, "1016");
        stmt.bindString(5, "17");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "3");
        stmt.bindString(3, "1017");
        stmt.bindString(5, "18");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "3");
        stmt.bindString(3, "1018");
        stmt.bindString(5, "19");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "3");
        stmt.bindString(3, "1019");
        stmt.bindString(5, "20");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "3");
        stmt.bindString(3, "1020");
        stmt.bindString(5, "21");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "3");
        stmt.bindString(3, "1021");
        stmt.bindString(5, "22");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "3");
        stmt.bindString(3, "1022");
        stmt.bindString(5, "23");
        stmt.execute();
        stmt.clearBindings();

        // Enabler 1 binds all five parameters. Across its 24 rows, idCode = 129 + 6 times selector
        // + 12 times execution + (function minus 3000). With selector 0 and execution 0 this gives
        // 129 to 134; for function 3003 it is 129 + 3 = 132. The idCode values between 113 and 128
        // are not used by the seed.
        stmt.bindString(1, "1");
        stmt.bindString(2, "0");
        stmt.bindString(3, "3000");
        stmt.bindString(4, "0");
        stmt.bindString(5, "129");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "1");
        stmt.bindString(2, "0");
        stmt.bindString(3, "3001");
        stmt.bindString(4, "0");
        stmt.bindString(5, "130");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "1");
        stmt.bindString(2, "0");
        stmt.bindString(3, "3002");
        stmt.bindString(4, "0");
        stmt.bindString(5, "131");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "1");
        stmt.bindString(2, "0");
        stmt.bindString(3, "3003");
        stmt.bindString(4, "0");
        stmt.bindString(5, "132");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "1");
        stmt.bindString(2, "0");
        stmt.bindString(3, "3004");
        stmt.bindString(4, "0");
        stmt.bindString(5, "133");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "1");
        stmt.bindString(2, "0");
        stmt.bindString(3, "3005");
        stmt.bindString(4, "0");
        stmt.bindString(5, "134");
        stmt.execute();
        stmt.clearBindings();

        // Selector 0, execution 1: 129 + 12 + (function minus 3000), giving 141 to 146.
        stmt.bindString(1, "1");
        stmt.bindString(2, "0");
        stmt.bindString(3, "3000");
        stmt.bindString(4, "1");
        stmt.bindString(5, "141");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "1");
        stmt.bindString(2, "0");
        stmt.bindString(3, "3001");
        stmt.bindString(4, "1");
        stmt.bindString(5, "142");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "1");
        stmt.bindString(2, "0");
        stmt.bindString(3, "3002");
        stmt.bindString(4, "1");
        stmt.bindString(5, "143");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "1");
        stmt.bindString(2, "0");
        stmt.bindString(3, "3003");
        stmt.bindString(4, "1");
        stmt.bindString(5, "144");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "1");
        stmt.bindString(2, "0");
        stmt.bindString(3, "3004");
        stmt.bindString(4, "1");
        stmt.bindString(5, "145");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "1");
        stmt.bindString(2, "0");
        stmt.bindString(3, "3005");
        stmt.bindString(4, "1");
        stmt.bindString(5, "146");
        stmt.execute();
        stmt.clearBindings();

        // Selector 1, execution 0: 129 + 6 + (function minus 3000), giving 135 to 140. These rows
        // are inserted after the 141 to 146 block, so autoincrement id order differs from idCode
        // order.
        stmt.bindString(1, "1");
        stmt.bindString(2, "1");
        stmt.bindString(3, "3000");
        stmt.bindString(4, "0");
        stmt.bindString(5, "135");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "1");
        stmt.bindString(2, "1");
        stmt.bindString(3, "3001");
        stmt.bindString(4, "0");
        stmt.bindString(5, "136");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "1");
        stmt.bindString(2, "1");
        stmt.bindString(3, "3002");
        stmt.bindString(4, "0");
        stmt.bindString(5, "137");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "1");
        stmt.bindString(2, "1");
        stmt.bindString(3, "3003");
        stmt.bindString(4, "0");
        stmt.bindString(5, "138");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "1");
        stmt.bindString(2, "1");
        stmt.bindString(3, "3004");
        stmt.bindString(4, "0");
        stmt.bindString(5, "139");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "1");
        stmt.bindString(2, "1");
        stmt.bindString(3, "3005");
        stmt.bindString(4, "0");
        stmt.bindString(5, "140");
        stmt.execute();
        stmt.clearBindings();

        // Selector 1, execution 1: 129 + 6 + 12 + (function minus 3000), giving 147 to 152, the
        // highest seeded idCode.
        stmt.bindString(1, "1");
        stmt.bindString(2, "1");
        stmt.bindString(3, "3000");
        stmt.bindString(4, "1");
        stmt.bindString(5, "147");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "1");
        stmt.bindString(2, "1");
        stmt.bindString(3, "3001");
        stmt.bindString(4, "1");
        stmt.bindString(5, "148");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "1");
        stmt.bindString(2, "1");
        stmt.bindString(3, "3002");
        stmt.bindString(4, "1");
        stmt.bindString(5, "149");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "1");
        stmt.bindString(2, "1");
        stmt.bindString(3, "3003");
        stmt.bindString(4, "1");
        stmt.bindString(5, "150");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "1");
        stmt.bindString(2, "1");
        stmt.bindString(3, "3004");
        stmt.bindString(4, "1");
        stmt.bindString(5, "151");
        stmt.execute();
        stmt.clearBindings();

        stmt.bindString(1, "1");
        stmt.bindString(2, "1");
        stmt.bindString(3, "3005");
        stmt.bindString(4, "1");
        stmt.bindString(5, "152");
        stmt.execute();
        stmt.clearBindings();
        // Closes the statement shared by all 122 inserts; it cannot be executed again after this.
        stmt.close();
    }

}
