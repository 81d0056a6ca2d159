/*
 * Checks that SearchActivity matches elements by title in its all-elements, levels-only and
 * buttons-only modes. It also checks that a tap returns the tapped row's element id even when a
 * newer query has not yet refreshed the list. The search helper runs one query from start to
 * result and checks the returned id against the database through GridRun.read, and titles reads
 * what the list holds at that moment. Results are passed back to MainActivity by hand with
 * receiveResult.
 */
package com.norsanex.bjcontrol;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.norsanex.bjcontrol.model.BJElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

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
        GridRun.idle();
        ((EditText) search.findViewById(R.id.search_src_text)).setText(query);
        ListView list = (ListView) search.findViewById(R.id.listSearch);
        // The list fills after the query is typed, so the test waits until the titles equal
        // expected in order, e.g. Bedroom, Bed up, Bed down for "bed".
        GridRun.waitUntil(() -> titles(list).equals(Arrays.asList(expected)));

        list.performItemClick(null, tap, 0);
        assertEquals(RESULT_OK, shadowOf(search).getResultCode());
        Intent result = shadowOf(search).getResultIntent();
        // expected[tap] is the title of the row that was tapped, so a wrong id in elementId fails
        // here.
        assertEquals(expected[tap], GridRun.read(result.getIntExtra("elementId", -1)).getTitle());
        return result;
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A null adapter, before any results are shown, counts as no titles instead of throwing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            titles.add(((BJElement) adapter.getItem(i)).getTitle());
        }
        return titles;
    }

    @Test
    public void searchFindsElementsByTitleInEachMode() {
        MainActivity main = new GridRun().main;
        ShadowActivity shadowMain = shadowOf(main);

        // All elements, from MainActivity's menu: the chosen level opens.
        GridRun.menu(main, R.id.action_search);
        ShadowActivity.IntentForResult started = shadowMain.getNextStartedActivityForResult();
        Intent chosen = search(started.intent, "bed", 0, "Bedroom", "Bed up", "Bed down");
        shadowMain.receiveResult(started.intent, RESULT_OK, chosen);
        GridRun.idle();
        GridView grid = (GridView) main.findViewById(R.id.viewElements);
        // The first cell's parent must be the returned id, so the grid now shows the chosen level;
        // here "bed" at row 0 is Bedroom.
        assertEquals(chosen.getIntExtra("elementId", -1), ((BJElement) grid.getAdapter().getItem(0)).getIdParent());

        // Levels only (jump, load level) and buttons only (load button).
        search(new Intent(main, SearchActivity.class).putExtra("levels", true), "bed", 0, "Bedroom");
        search(new Intent(main, SearchActivity.class).putExtra("buttons", true), "bed", 1, "Bed up", "Bed down");
    }

    @Test
    public void aRowTappedBeforeTheNextQueryShowsGivesThatRowsElement() {
        MainActivity main = new GridRun().main;
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent(main, SearchActivity.class)).setup().get();
        EditText field = (EditText) search.findViewById(R.id.search_src_text);
        field.setText("bed");
        ListView list = (ListView) search.findViewById(R.id.listSearch);
        GridRun.waitUntil(() -> titles(list).equals(Arrays.asList("Bedroom", "Bed up", "Bed down")));

        // The next query is read at once; its list is not shown yet when the row is tapped.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        field.setText("bed d");
        list.performItemClick(null, 0, 0);
        assertEquals("Bedroom", GridRun.read(shadowOf(search).getResultIntent().getIntExtra("elementId", -1)).getTitle());
    }
}
