/*
 * Robolectric tests of the main grid. The first checks that a fresh start shows the home level
 * read from the database, with each sub-element at the grid position given by its display order
 * and a favourites bar that is visible and not empty. The second goes from a tap on an empty cell
 * in edit mode, through the level popup, to the request that opens the level editor. Both tests
 * start the activity through GridRun and read the home back with a new DBManager that is closed
 * after each read.
 */
package com.norsanex.bjcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.norsanex.bjcontrol.constants.AppConstants;
import com.norsanex.bjcontrol.database.DBManager;
import com.norsanex.bjcontrol.model.BJElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Opens its own DBManager on the activity, reads the home level and closes the manager in
     * finally, so the connection is released even when the read throws; callers get back only the
     * element.
     */
    private BJElement home(MainActivity activity) {
        DBManager db = new DBManager(activity);
        try {
            return db.readLevelHome();
        } finally {
            db.close();
        }
    }

    @Test
    public void firstStartShowsTheDefaultHomeLevelWithItsFavourites() {
        MainActivity activity = new GridRun().main;

        GridView grid = (GridView) activity.findViewById(R.id.viewElements);
        BJElement home = home(activity);
        assertEquals("Home", home.getTitle());
        // Each of the home's elements sits in the cell of its display order.
        for (BJElement e : home.getSubElements()) {
            assertEquals(e.getId(), ((BJElement) grid.getAdapter().getItem(e.getDisplayOrder())).getId());
        }

        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewFavorites).getVisibility());
        assertTrue(((LinearLayout) activity.findViewById(R.id.llFavorites)).getChildCount() > 0);
    }

    @Test
    public void emptyCellInEditModeAddsALevelThroughThePopup() {
        GridRun run = new GridRun();
        MainActivity activity = run.main;
        ShadowActivity main = shadowOf(activity);
        GridRun.menu(activity, R.id.action_edit);

        // The home holds display orders 0 to 3, so cell 4 is empty.
        run.cell(4).performClick();
        ShadowActivity.IntentForResult popupIntent = main.getNextStartedActivityForResult();
        assertEquals(PopupLevelActivity.class.getName(), popupIntent.intent.getComponent().getClassName());

        // The popup is built from the intent that main tried to start, so it gets the same extras.
        // Its result is then passed back to main with receiveResult, because activities built
        // separately are not linked to each other.
        PopupLevelActivity popup = Robolectric.buildActivity(PopupLevelActivity.class, popupIntent.intent).setup().get();
        popup.findViewById(R.id.btnPopupLevel).performClick();
        assertTrue(popup.isFinishing());
        main.receiveResult(popupIntent.intent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());

        ShadowActivity.IntentForResult editor = main.getNextStartedActivityForResult();
        assertEquals(LevelDetailActivity.class.getName(), editor.intent.getComponent().getClassName());
        // The editor request must carry the request code for adding, the home's id as parent and
        // the tapped cell 4 as position, so the new level fills that empty slot.
        assertEquals(AppConstants.REQUEST_ADD_ELEMENT, editor.requestCode);
        assertEquals(home(activity).getId(), editor.intent.getIntExtra("idParent", -1));
        assertEquals(4, editor.intent.getIntExtra("position", -1));
    }
}
