package com.norsanex.bjcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norsanex.bjcontrol.database.DBManager;
import com.norsanex.bjcontrol.model.BJElement;
import com.norsanex.bjcontrol.utils.FirstRun;
import com.norsanex.bjcontrol.utils.PreferenceUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The app run from its start: MainActivity as the user opens it, the screens it starts launched
 * from the intents it sends, and their results handed back as the system does.
 */
class GridRun {

    final MainActivity main;

    GridRun() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    /** Pages instead of scrolling, stored as Settings stores it. */
    static void pagesMode() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("BJControl_scroll_activated", RuntimeEnvironment.getApplication()
                        .getResources().getStringArray(R.array.preference_scroll_values)[1]).commit();
    }

    /** The default content, imported as the first run does, so a test can change it first. */
    static void content() {
        FirstRun.ImportDefaultContent(RuntimeEnvironment.getApplication());
        PreferenceUtil.isFirstRun();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles until cond holds; tasks and loaders end on other threads. */
    static void await(java.util.concurrent.Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 400 && !cond.call(); i++) {
            Thread.sleep(25);
            idle();
        }
    }

    /** The titles of the first nine cells of the activity's grid; "" for an empty cell. */
    static ArrayList<String> cells(Activity activity) {
        ListAdapter adapter = ((GridView) activity.findViewById(R.id.viewElements)).getAdapter();
        ArrayList<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount() && i < 9; i++) {
            BJElement e = (BJElement) adapter.getItem(i);
            titles.add(e.getId() > 0 ? e.getTitle() : "");
        }
        return titles;
    }

    ArrayList<String> cells() {
        return cells(main);
    }

    static void tap(Activity activity, int cell) {
        GridView grid = (GridView) activity.findViewById(R.id.viewElements);
        grid.getChildAt(cell - grid.getFirstVisiblePosition()).findViewById(R.id.viewItemElement).performClick();
        idle();
    }

    void tap(int cell) {
        tap(main, cell);
    }

    void back() {
        main.onBackPressed();
        idle();
    }

    static void menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /** Picks an item of the popup menu just shown. */
    static void popup(int itemId) {
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((MenuItem) adapter.getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no popup item " + itemId);
    }

    /** The favourites bar's entries: the title for a text one, "picture" for the others. */
    ArrayList<String> favourites() {
        ArrayList<String> shown = new ArrayList<String>();
        if (main.findViewById(R.id.viewFavorites).getVisibility() != View.VISIBLE) {
            return shown;
        }
        for (View v : favouriteViews()) {
            shown.add(v instanceof TextView ? ((TextView) v).getText().toString() : "picture");
        }
        return shown;
    }

    void tapFavourite(int index) {
        favouriteViews().get(index).performClick();
        idle();
    }

    private ArrayList<View> favouriteViews() {
        LinearLayout bar = (LinearLayout) main.findViewById(R.id.llFavorites);
        ArrayList<View> views = new ArrayList<View>();
        for (int i = 0; i < bar.getChildCount(); i++) {
            View v = bar.getChildAt(i);
            // The plain views between them are the dividers.
            if (v instanceof TextView || v instanceof ViewGroup) {
                views.add(v);
            }
        }
        return views;
    }

    private static final HashMap<Activity, Intent> STARTED = new HashMap<Activity, Intent>();

    /** Launches what host started last, as the system would. */
    static <T extends Activity> T open(Activity host, Class<T> type) {
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        if (!started.intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("started " + started.intent.getComponent());
        }
        T activity = Robolectric.buildActivity(type, started.intent).setup().get();
        idle();
        STARTED.put(activity, started.intent);
        return activity;
    }

    /** Hands the result of the finished activity back to host, as the system does. */
    static void finish(Activity host, Activity finished) {
        shadowOf(host).receiveResult(STARTED.remove(finished), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        idle();
    }

    /** Opens the search host started, taps the row titled title and hands the result back. */
    static void search(Activity host, final String title) throws Exception {
        SearchActivity search = open(host, SearchActivity.class);
        final ListView list = (ListView) search.findViewById(R.id.listSearch);
        await(() -> list.getAdapter() != null);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((BJElement) list.getAdapter().getItem(i)).getTitle().equals(title)) {
                list.performItemClick(null, i, 0);
                finish(host, search);
                return;
            }
        }
        throw new AssertionError("not listed: " + title);
    }

    /** The stored element titled title, read with its children. */
    static BJElement find(String title) {
        DBManager db = new DBManager(RuntimeEnvironment.getApplication());
        try {
            for (BJElement e : db.readElementsByFilter(title)) {
                if (e.getTitle().equals(title)) {
                    return db.readElement(e.getId());
                }
            }
            return null;
        } finally {
            db.close();
        }
    }

    static BJElement read(int id) {
        DBManager db = new DBManager(RuntimeEnvironment.getApplication());
        try {
            return db.readElement(id);
        } finally {
            db.close();
        }
    }

    static void save(BJElement e) {
        DBManager db = new DBManager(RuntimeEnvironment.getApplication());
        try {
            db.updateElement(e);
        } finally {
            db.close();
        }
    }
}
