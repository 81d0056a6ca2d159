package com.norsanex.bjcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Checks the Help and About screens reached from MainActivity's options menu; GridRun picks the
 * item and brings up the activity it started.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutHelpTest {

    /** Opens MainActivity, picks the menu item and returns the screen it starts. */
    private static <T extends Activity> T fromMainMenu(int item, Class<T> type) {
        // A new GridRun builds and sets up MainActivity, so each test starts from a fresh main
        // screen.
        GridRun run = new GridRun();
        GridRun.menu(run.main, item);
        return run.open(run.main, type);
    }

    @Test
    public void helpShowsTheHelpPage() throws Exception {
        HelpActivity help = fromMainMenu(R.id.action_help, HelpActivity.class);

        WebView web = (WebView) help.findViewById(R.id.webView);
        assertEquals("file:///android_asset/help/index.html", shadowOf(web).getLastLoadedUrl());
        // open throws when the asset is missing, so this proves the page the WebView was pointed
        // at ships with the app.
        help.getAssets().open("help/index.html").close();
    }

    @Test
    public void aboutShowsItsTextAndTheSupportDialog() {
        AboutActivity about = fromMainMenu(R.id.action_about, AboutActivity.class);
        assertEquals("Control by ExampleCo! (v1.0.3)",
                ((TextView) about.findViewById(R.id.textViewAbout)).getText().toString());

        shadowOf(about).clickMenuItem(R.id.menu_support);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(about.getString(R.string.action_support), shadowOf(dialog).getTitle().toString());
        // The message begins with the same version, 1.0.3, that the about text shows.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("App version:  1.0.3\n"));
    }
}
