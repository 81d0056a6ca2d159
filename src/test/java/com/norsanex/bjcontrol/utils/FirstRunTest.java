/*
 * Checks that ImportDefaultContent fills the database with the default tree. Home has four
 * children, all parented to Home's id. Bedroom has three children: its buttons each own one
 * action, and its jump leads to a level titled Living room. There are three favourites, with Next
 * first. The content is read back through a DBManager that is closed in finally.
 */
package com.norsanex.bjcontrol.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.norsanex.bjcontrol.database.DBManager;
import com.norsanex.bjcontrol.model.BJElement;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @Test
    public void importsDefaultContentUnderHome() {
        Context context = RuntimeEnvironment.getApplication();
        FirstRun.ImportDefaultContent(context);

        DBManager db = new DBManager(context);
        try {
            BJElement home = db.readLevelHome();
            assertEquals("Home", home.getTitle());
            // The home grid: three levels and a button, each under the home's new id.
            assertEquals(4, home.getSubElements().size());
            // Stays null if no child is titled Bedroom; reading its sub-elements then throws a
            // NullPointerException and the test fails.
            BJElement bedroom = null;
            for (BJElement e : home.getSubElements()) {
                assertEquals(home.getId(), e.getIdParent());
                if ("Bedroom".equals(e.getTitle())) {
                    bedroom = e;
                }
            }
            // The bedroom's buttons keep their actions, and its jump points at the living room.
            ArrayList<BJElement> children = bedroom.getSubElements();
            assertEquals(3, children.size());
            for (BJElement e : children) {
                // Children of type 2 are treated as buttons; any other child is taken to be the
                // jump and is followed through getIdJump.
                if (e.getType() == 2) {
                    assertEquals(1, e.getActions().size());
                    assertEquals(e.getId(), e.getActions().get(0).getIdParent());
                } else {
                    BJElement target = db.readElement(e.getIdJump());
                    assertEquals(1, target.getType());
                    assertEquals("Living room", target.getTitle());
                }
            }
            // Favourites: Next (first in the bar), the living room and the light.
            ArrayList<BJElement> favourites = db.readFavoritesElements(true);
            assertEquals(3, favourites.size());
            boolean next = false;
            for (BJElement e : favourites) {
                // next becomes true once any favourite of type 3 has favourite display order 0;
                // the loop does not stop early.
                next |= e.getType() == 3 && e.getFavoriteDisplayOrder() == 0;
            }
            assertTrue(next);
        } finally {
            db.close();
        }
    }
}
