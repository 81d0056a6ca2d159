/*
 * Checks readCode lookups on a newly created database. Each call passes enabler, selector,
 * function and execution, with -1 where an argument does not apply to that enabler, and gets back
 * the stored code, or -1 when no row matches.
 */
package com.norsanex.bjcontrol.database;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBManagerCodesTest {

    @Test
    public void newDatabaseHoldsTheCodesThatReadCodeFinds() {
        DBManager db = new DBManager(RuntimeEnvironment.getApplication());
        try {
            // readCode(enabler, selector, function, execution); each enabler matches its own columns.
            assertEquals(26, db.readCode(0, 2, -1, -1));
            assertEquals(137, db.readCode(1, 1, 3002, 0));
            assertEquals(146, db.readCode(1, 0, 3005, 1));
            assertEquals(90, db.readCode(2, -1, 1000, -1));
            assertEquals(23, db.readCode(3, -1, 1022, -1));
            assertEquals(63, db.readCode(4, 5, 2001, -1));
            assertEquals(43, db.readCode(4, 15, 2002, -1));
            // Enabler 0 has no row for selector 9, so readCode gives -1.
            assertEquals(-1, db.readCode(0, 9, -1, -1));
        } finally {
            db.close();
        }
    }
}
