/*
 * Runs the app once under Robolectric with native graphics to show its first screen. It installs
 * the box from BoxStandIn with firmware 4 and pairs it in the preferences. It then builds
 * MainActivity through setup, lets the main looper run work that other threads post to it, and
 * prints every visible non-empty text in view-tree order. Last, it renders the window's view tree
 * into a bitmap and saves it as a PNG.
 */
package com.norsanex.bjcontrol;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norsanex.bjble.BoxStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in its host, Robolectric, with the box stand-in from stubs/ already
 * paired. It launches MainActivity, prints the texts on the screen and writes a PNG of it to
 * target/start.png (or -Dstart.png=PATH). Run it with
 * mvn -B -ntp test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        BoxStandIn box = BoxStandIn.install(RuntimeEnvironment.getApplication(), 4);
        // Pairing happens before the activity is built, so MainActivity finds a paired box on its
        // first start.
        box.pairInPreferences();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Twenty rounds of idling and 100 ms sleeps give about 2 s for background work to post its
        // results back to the main looper and have them run.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen of " + activity.getSupportActionBar().getTitle() + ":");
        printTexts(screen);
        // The bitmap takes the decor view's laid-out size; the native graphics mode makes draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Setting -Dstart.png overrides the path, and a relative path resolves against the working
        // directory.
        File png = new File(System.getProperty("start.png", "target/start.png"));
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Picture of the screen: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that isn't VISIBLE is skipped together with its whole subtree, so hidden texts
        // never print.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
