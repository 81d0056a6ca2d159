package com.norsanex.bjcontrol;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.norsanex.bjcontrol.database.DBManager;
import com.norsanex.bjcontrol.model.BJElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /**
     * Types the query into the search field, waits (bounded) for the list to show the expected
     * titles, taps the row at tap and returns the title of the element whose id comes back.
     */
    private Intent search(Intent intent, String query, int tap, String... expected) {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) search.findViewById(R.id.search_src_text)).setText(query);
        ListView list = (ListView) search.findViewById(R.id.listSearch);
        List<String> titles = null;
        for (long end = SystemClock.uptimeMillis() + 20000; SystemClock.uptimeMillis() < end; ) {
            Thread.yield();
            shadowOf(Looper.getMainLooper()).idle();
            titles = new ArrayList<>();
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                titles.add(((BJElement) adapter.getItem(i)).getTitle());
            }
            if (titles.equals(Arrays.asList(expected))) break;
        }
        assertEquals(Arrays.asList(expected), titles);

        list.performItemClick(null, tap, 0);
        assertEquals(RESULT_OK, shadowOf(search).getResultCode());
        Intent result = shadowOf(search).getResultIntent();
        DBManager db = new DBManager(search);
        try {
            assertEquals(expected[tap], db.readElement(result.getIntExtra("elementId", -1)).getTitle());
        } finally {
            db.close();
        }
        return result;
    }

    @Test
    public void searchFindsElementsByTitleInEachMode() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity shadowMain = shadowOf(main);

        // All elements, from MainActivity's menu: the chosen level opens.
        shadowMain.clickMenuItem(R.id.action_search);
        ShadowActivity.IntentForResult started = shadowMain.getNextStartedActivityForResult();
        Intent chosen = search(started.intent, "bed", 0, "Bedroom", "Bed up", "Bed down");
        shadowMain.receiveResult(started.intent, RESULT_OK, chosen);
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = (GridView) main.findViewById(R.id.viewElements);
        assertEquals(chosen.getIntExtra("elementId", -1), ((BJElement) grid.getAdapter().getItem(0)).getIdParent());

        // Levels only (jump, load level) and buttons only (load button).
        search(new Intent(main, SearchActivity.class).putExtra("levels", true), "bed", 0, "Bedroom");
        search(new Intent(main, SearchActivity.class).putExtra("buttons", true), "bed", 1, "Bed up", "Bed down");
    }
}
