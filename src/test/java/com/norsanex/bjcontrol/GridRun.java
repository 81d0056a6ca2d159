package com.norsanex.bjcontrol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.norsanex.bjble.BjBLE;
import com.norsanex.bjble.BoxStandIn;
import com.norsanex.bjcontrol.database.DBManager;
import com.norsanex.bjcontrol.model.BJElement;
import com.norsanex.bjcontrol.utils.FirstRun;
import com.norsanex.bjcontrol.utils.PreferenceUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app run from its start as a user runs it: MainActivity, and the screens it starts, each
 * coming up in front of the one that started it, which pauses, and handing its result back to it,
 * which resumes. Work off the main thread (AsyncTasks, loaders, the box's answers, the buttons'
 * queue) is waited for with bounded polls.
 */
class GridRun {

    private static final long TIMEOUT = 30000;

    final MainActivity main;
    /** The box paired in the preferences, if the run has one. */
    BoxStandIn box;
    private final Map<Activity, ActivityController<?>> controllers = new HashMap<Activity, ActivityController<?>>();
    private final Map<Activity, ShadowActivity.IntentForResult> opened = new HashMap<Activity, ShadowActivity.IntentForResult>();
    private final Map<Activity, Activity> openers = new HashMap<Activity, Activity>();

    GridRun() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        controllers.put(main, controller);
        idle();
    }

    /** The app started with the box (firmware 4) paired in the preferences, once it has connected. */
    static GridRun withPairedBox() {
        BoxStandIn box = BoxStandIn.install(RuntimeEnvironment.getApplication(), 4);
        box.pairInPreferences();
        GridRun run = new GridRun();
        run.box = box;
        waitUntil(() -> BjBLE.INSTANCE.IsConnected());
        return run;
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

    /** Idles the main looper until condition holds, for at most 30 s. */
    static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + TIMEOUT;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out");
                }
                idle();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        idle();
    }

    /** The box's writes on TX from the given one on, once count of them have come. */
    List<byte[]> writes(int from, int count) {
        waitUntil(() -> box.writes().size() >= from + count);
        return new ArrayList<byte[]>(box.writes().subList(from, from + count));
    }

    /** Whether the box got this command. */
    static boolean sent(List<byte[]> writes, byte[] command) {
        synchronized (writes) {
            for (byte[] w : writes) {
                if (Arrays.equals(w, command)) {
                    return true;
                }
            }
        }
        return false;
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

    /** The cell at a position of the main grid. */
    View cell(int position) {
        GridView grid = (GridView) main.findViewById(R.id.viewElements);
        return grid.getChildAt(position - grid.getFirstVisiblePosition()).findViewById(R.id.viewItemElement);
    }

    /** The cell of the main grid showing the element with this title. */
    View cell(String title) {
        return cell(cells().indexOf(title));
    }

    void tap(int position) {
        cell(position).performClick();
        idle();
    }

    /** Edit mode on: an empty cell tapped, and the kind of element to add there picked in the popup. */
    void add(int position, int kind) {
        tap(position);
        PopupLevelActivity choice = open(main, PopupLevelActivity.class);
        choice.findViewById(kind).performClick();
        back(choice);
    }

    void pressBack() {
        main.onBackPressed();
        idle();
    }

    static void menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /** Picks an item of the popup menu shown last. */
    static void popup(int itemId) {
        ListView list = (ListView) find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
                ListView.class, null);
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

    /**
     * The screen that from started last comes up in front of it, which pauses, as when a user
     * goes there.
     */
    <T extends Activity> T open(Activity from, Class<T> type) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        // Each start is listed twice, with its request code and without: taken off both lists.
        shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        controllers.get(from).pause();
        ActivityController<T> screen = Robolectric.buildActivity(type, started.intent).setup();
        controllers.put(screen.get(), screen);
        opened.put(screen.get(), started);
        openers.put(screen.get(), from);
        idle();
        return screen.get();
    }

    /**
     * The screen has finished: its result, if it was started for one, goes back to the one that
     * opened it, which resumes.
     */
    void back(Activity screen) {
        Activity from = openers.remove(screen);
        ShadowActivity.IntentForResult started = opened.remove(screen);
        ActivityController<?> controller = controllers.remove(screen);
        controller.pause();
        if (started.requestCode >= 0) {
            shadowOf(from).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        }
        controllers.get(from).resume();
        controller.stop().destroy();
        idle();
    }

    PreferenceActivity openSettings() {
        menu(main, R.id.action_settings);
        return open(main, PreferenceActivity.class);
    }

    /** Opens the search host started, taps the row titled title and hands the result back. */
    void search(Activity host, String title) {
        choose(open(host, SearchActivity.class), title);
    }

    /** Taps the row titled title in the search list once it is read, and hands the result back. */
    void choose(SearchActivity search, String title) {
        ListView list = (ListView) search.findViewById(R.id.listSearch);
        waitUntil(() -> list.getAdapter() != null);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((BJElement) list.getAdapter().getItem(i)).getTitle().equals(title)) {
                list.performItemClick(null, i, 0);
                back(search);
                return;
            }
        }
        throw new AssertionError("not listed: " + title);
    }

    static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    static void ok(MaterialDialog dialog) {
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    /** Taps the positive button of the alert dialog shown last. */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Picks an entry of the list dialog shown last. */
    static void pick(int index) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
    }

    /** Taps a field of the dialog and picks an entry of the list it opens. */
    static void pick(Dialog dialog, int field, int index) {
        dialog.findViewById(field).performClick();
        pick(index);
    }

    /** Taps a swatch of the colour chooser shown and returns its colour. */
    static int pickColour(AppCompatActivity activity, int index) {
        DialogFragment chooser = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("color_chooser");
        ViewGroup swatches = (ViewGroup) chooser.getDialog().findViewById(R.id.colorChooserGrid);
        swatches.getChildAt(index).performClick();
        idle();
        return activity.getResources().obtainTypedArray(R.array.colors).getColor(index, 0);
    }

    /** Whether some TextView in the activity's window says this (a Snackbar's message). */
    static boolean shows(Activity activity, int text) {
        return find(activity.getWindow().getDecorView(), TextView.class, activity.getString(text)) != null;
    }

    /** The first view in the tree of view of this type, and with this text if text is given. */
    static View find(View view, Class<?> type, String text) {
        if (type.isInstance(view) && (text == null || ((TextView) view).getText().toString().equals(text))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A picture, size pixels square, written as a PNG to name in folder. */
    static File picture(File folder, String name, int size) throws IOException {
        folder.mkdirs();
        File file = new File(folder, name);
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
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
