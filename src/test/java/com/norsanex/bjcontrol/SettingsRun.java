package com.norsanex.bjcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.norsanex.bjcontrol.model.BJElement;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The app run as a user runs it: MainActivity starts, its menu opens Settings, Back returns the
 * result to MainActivity, which resumes.
 */
class SettingsRun {

    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity main = controller.get();
    PreferenceActivity settings;
    private Intent settingsIntent;

    SettingsRun() {
        idle();
    }

    PreferenceActivity openSettings() {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        settingsIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(PreferenceActivity.class.getName(), settingsIntent.getComponent().getClassName());
        controller.pause();
        settings = Robolectric.buildActivity(PreferenceActivity.class, settingsIntent).setup().get();
        return settings;
    }

    void backToMain() {
        settings.onBackPressed();
        shadowOf(main).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        controller.resume();
        idle();
    }

    /** The grid cell showing the element with this title. */
    View cell(String title) {
        GridView grid = (GridView) main.findViewById(R.id.viewElements);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (title.equals(((BJElement) grid.getAdapter().getItem(i)).getTitle())) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError("no cell " + title);
    }

    /** Starts the activity that "from" started last, as the system does. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done, for at most 30 s. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
    }

    /** Whether some TextView in the activity's window says this (a Snackbar's message). */
    static boolean shows(Activity activity, int text) {
        return shows(activity.getWindow().getDecorView(), activity.getString(text));
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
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
}
