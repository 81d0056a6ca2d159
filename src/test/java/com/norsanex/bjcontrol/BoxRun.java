package com.norsanex.bjcontrol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.norsanex.bjble.BoxStandIn;
import com.norsanex.bjcontrol.database.DBManager;
import com.norsanex.bjcontrol.model.BJElement;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The app as a user starts it, with the box paired in the preferences (firmware 4): MainActivity
 * and the screens it starts, one in front at a time. Work off the main thread (AsyncTasks, the
 * box's answers, the buttons' queue) is waited for with bounded polls.
 */
class BoxRun {

    private static final long TIMEOUT = 20000;

    final BoxStandIn box = BoxStandIn.install(RuntimeEnvironment.getApplication(), 4);
    final ActivityController<MainActivity> main;
    private final Map<Activity, ActivityController<?>> controllers = new HashMap<Activity, ActivityController<?>>();
    private final Map<Activity, ShadowActivity.IntentForResult> opened = new HashMap<Activity, ShadowActivity.IntentForResult>();
    private final Map<Activity, Activity> openers = new HashMap<Activity, Activity>();

    BoxRun() {
        box.pairInPreferences();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        controllers.put(main.get(), main);
        waitUntil(() -> main.get().getIsBleReady());
    }

    static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + TIMEOUT;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out");
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The box's writes on TX from the given one on, once count of them have come. */
    List<byte[]> writes(int from, int count) {
        waitUntil(() -> box.writes().size() >= from + count);
        return new ArrayList<byte[]>(box.writes().subList(from, from + count));
    }

    /** The cell of the grid shown now at a display position. */
    View cell(int position) {
        GridView grid = (GridView) main.get().findViewById(R.id.viewElements);
        return grid.getChildAt(position).findViewById(R.id.viewItemElement);
    }

    void toggleEditMode() {
        shadowOf(main.get()).clickMenuItem(R.id.action_edit);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Edit mode on; an empty cell of the grid and "New button" open the button editor. */
    ButtonDetailActivity newButton(int position) {
        toggleEditMode();
        cell(position).performClick();
        PopupLevelActivity choice = open(main.get(), PopupLevelActivity.class);
        choice.findViewById(R.id.btnPopupButton).performClick();
        back(choice);
        return open(main.get(), ButtonDetailActivity.class);
    }

    /**
     * The screen that from started for a result comes up in front of it, which pauses, as when a
     * user goes there.
     */
    <T extends Activity> T open(Activity from, Class<T> type) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        controllers.get(from).pause();
        ActivityController<T> screen = Robolectric.buildActivity(type, started.intent).setup();
        controllers.put(screen.get(), screen);
        opened.put(screen.get(), started);
        openers.put(screen.get(), from);
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    /** The screen has finished: its result goes back to the one that opened it, which resumes. */
    void back(Activity screen) {
        Activity from = openers.remove(screen);
        ShadowActivity.IntentForResult started = opened.remove(screen);
        ActivityController<?> controller = controllers.remove(screen);
        controller.pause();
        shadowOf(from).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        controllers.get(from).resume();
        controller.stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    static void ok(MaterialDialog dialog) {
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an entry of the list dialog shown last. */
    static void pick(int index) {
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        list.getListView().performItemClick(null, index, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the entry with this title in the popup menu shown last. */
    static void popupMenu(int title) {
        ListView list = (ListView) find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
                ListView.class, null);
        String text = RuntimeEnvironment.getApplication().getString(title);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getTitle().toString().equals(text)) {
                list.performItemClick(null, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no " + text);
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

    static BJElement read(int id) {
        DBManager db = new DBManager(RuntimeEnvironment.getApplication());
        try {
            return db.readElement(id);
        } finally {
            db.close();
        }
    }
}
