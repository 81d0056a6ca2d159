/*
 * Robolectric tests that drive the level grids as a user would: opening levels and jumps in pages
 * mode, editing cells and favourites, the level editor, and cleanup of picture loader threads.
 * Each test builds a GridRun on the stored fixture data. Stored state is checked through
 * GridRun.find and read, and persistence is proved by starting a second GridRun. Cell lists
 * compare titles by position, with NONE for an empty cell, and favourites list "picture" for an
 * entry shown by its image or the title in capitals for one with no image.
 */
package com.norsanex.bjcontrol;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.NumberPicker;

import com.afollestad.materialdialogs.MaterialDialog;
import com.norsanex.bjcontrol.database.DBManager;
import com.norsanex.bjcontrol.model.BJElement;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Jobs 2, 4 and 5, each run from the start as a user runs it. (The built-in icon and the search
 * from the main menu are run in GalleryActivityTest and SearchActivityTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class LevelGridTest {

    /**
     * Marks a cell with no element in the expected cell lists.
     */
    private static final String NONE = "";

    @Test
    public void levelsJumpsAndPagesOpenAndBackReturns() {
        // Setup and stored changes come before the GridRun is created, so the first grid already
        // shows them.
        GridRun.pagesMode();
        GridRun.content();
        // The light on the home's second page; the kitchen a favourite with no picture.
        BJElement light = GridRun.find("Light");
        // The home page has nine cells (indices 0 to 8), so order 9 puts the light first on the
        // second page, as the Next check shows.
        light.setDisplayOrder(9);
        GridRun.save(light);
        BJElement kitchen = GridRun.find("Kitchen");
        // With no image name the kitchen favourite shows "KITCHEN"; favourite order 3 puts it
        // fourth, after the three pictures.
        kitchen.setImageName("");
        kitchen.setFavourite(1);
        kitchen.setFavoriteDisplayOrder(3);
        GridRun.save(kitchen);
        GridRun run = new GridRun();

        // Next, the living room and the light by their pictures, the kitchen by its title.
        assertEquals(asList("picture", "picture", "picture", "KITCHEN"), run.favourites());
        assertEquals(asList("Living room", "Bedroom", "Kitchen", NONE, NONE, NONE, NONE, NONE, NONE), run.cells());

        // Cell 0 is the living room; tapping it opens that level with its three buttons.
        run.tap(0);
        assertEquals(asList("TV", "Lamp on", "Lamp off"), run.cells().subList(0, 3));
        run.pressBack();
        assertEquals("Living room", run.cells().get(0));

        // The bedroom's jump opens the living room; Back goes back the same way.
        run.tap(1);
        run.tap(2);
        assertEquals("TV", run.cells().get(0));
        // Back retraces the jump: from the living room it returns to the bedroom, not home, and a
        // second Back returns home.
        run.pressBack();
        assertEquals(asList("Bed up", "Bed down", "Living room", NONE), run.cells());
        run.pressBack();

        // Next shows the second page, a full grid; Back the first again, then leaves the app.
        run.tapFavourite(0);
        assertEquals(asList("Light", NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE), run.cells());
        run.pressBack();
        assertEquals("Living room", run.cells().get(0));
        // On the second page Back returns to the first without finishing; only Back on the first
        // page finishes the main activity.
        assertFalse(run.main.isFinishing());
        run.pressBack();
        assertTrue(run.main.isFinishing());
    }

    @Test
    public void editModeAddsAJumpMovesHidesDeletesAndResizesTheLevel() throws Exception {
        GridRun run = new GridRun();
        // The same menu item toggles edit mode; it is pressed again before the persistence check.
        GridRun.menu(run.main, R.id.action_edit);

        // An empty cell -> PopupLevelActivity -> jump -> the level chosen in SearchActivity.
        run.add(5, R.id.btnPopupJump);
        run.search(run.main, "Kitchen");
        assertEquals(asList("Living room", "Bedroom", "Kitchen", "Light", NONE, "Kitchen", NONE, NONE, NONE), run.cells());

        // Moving takes two taps: the element in cell 3 (Light), then the target cell 7.
        run.tap(3);
        GridRun.popup(R.id.action_context_move);
        run.tap(7);
        run.tap(2);
        // The visible item toggles: the first use stores 0, the second stores 1 again.
        GridRun.popup(R.id.action_context_visible);
        assertEquals(0, GridRun.find("Kitchen").getVisible());
        run.tap(2);
        GridRun.popup(R.id.action_context_visible);
        assertEquals(1, GridRun.find("Kitchen").getVisible());
        // Deleting the bedroom level also removes its buttons, so "Bed up" can no longer be found.
        run.tap(1);
        GridRun.popup(R.id.action_context_delete);
        GridRun.confirm();
        assertEquals(asList("Living room", NONE, "Kitchen", NONE, NONE, "Kitchen", NONE, "Light", NONE), run.cells());
        assertNull(GridRun.find("Bed up"));

        // Two rows by four columns gives eight cells, so the reloaded grid below lists eight
        // entries instead of nine.
        pickNumber(run.main, R.id.action_level_rows, 2);
        pickNumber(run.main, R.id.action_level_columns, 4);
        GridRun.menu(run.main, R.id.action_level_palette);
        int colour = GridRun.pickColour(run.main, 5);

        // Favourites: the light swaps places with the living room, then the living room goes.
        run.tapFavourite(1);
        GridRun.popup(R.id.action_context_move);
        run.tapFavourite(0);
        assertEquals(1, GridRun.find("Light").getFavoriteDisplayOrder());
        assertEquals(2, GridRun.find("Living room").getFavoriteDisplayOrder());
        // Slot 1 now holds the living room; turning its favourite off leaves one entry in the bar.
        run.tapFavourite(1);
        GridRun.popup(R.id.action_context_favorite);
        assertEquals(0, GridRun.find("Living room").getFavourite());
        assertEquals(asList("picture"), run.favourites());
        GridRun.menu(run.main, R.id.action_edit);

        // All of it stays: a new start shows it, and the new jump opens the kitchen.
        GridRun again = new GridRun();
        GridView grid = (GridView) again.main.findViewById(R.id.viewElements);
        assertEquals(4, grid.getNumColumns());
        assertEquals(2, GridRun.find("Home").getNumRows());
        // Masking with 0xFFFFFF compares only the RGB bits, so a difference in alpha between the
        // picked int and the stored colour string does not matter.
        assertEquals(colour & 0xFFFFFF, Color.parseColor(GridRun.find("Home").getBackgroundColor()) & 0xFFFFFF);
        assertEquals(asList("Living room", NONE, "Kitchen", NONE, NONE, "Kitchen", NONE, "Light"), again.cells());
        // Cell 5 holds the jump made at the start, and its target's first buttons are the
        // kitchen's.
        again.tap(5);
        assertEquals(asList("Fan 5 s", "Blender"), again.cells().subList(0, 2));
    }

    @Test
    public void aJumpJustAddedIsDeletedAtOnce() {
        GridRun run = new GridRun();
        GridRun.menu(run.main, R.id.action_edit);
        run.add(5, R.id.btnPopupJump);
        run.search(run.main, "Kitchen");

        run.tap(5);
        GridRun.popup(R.id.action_context_delete);
        GridRun.confirm();
        assertEquals(NONE, run.cells().get(5));
        // Reads the database directly, not the grid, so a stored leftover of the jump would be
        // caught even if its cell shows empty.
        DBManager db = new DBManager(RuntimeEnvironment.getApplication());
        for (BJElement e : db.readElementsProperties()) {
            assertFalse(e.getType() == 4 && e.getTitle().equals("Kitchen"));
        }
        db.close();
    }

    @Test
    public void levelEditorMakesANewLevelInTheCellTapped() throws Exception {
        GridRun run = new GridRun();
        GridRun.menu(run.main, R.id.action_edit);
        // Cell 4 is where the new level goes; the popup's level button opens LevelDetailActivity.
        run.add(4, R.id.btnPopupLevel);
        LevelDetailActivity editor = run.open(run.main, LevelDetailActivity.class);

        ((EditText) editor.findViewById(R.id.edtLevel)).setText("Garage");
        GridRun.menu(editor, R.id.action_level_palette);
        int colour = GridRun.pickColour(editor, 5);

        // A photo: stored as a file of its own in images/.
        chooseIcon(editor, 1);
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File photo = GridRun.picture(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png", 40);
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        GridRun.idle();
        // The typed title is not yet stored here, so the new level is found by its empty title;
        // "Garage" only finds it after leaving the editor.
        BJElement garage = GridRun.find("");
        File stored = new File(garage.getImagePath());
        assertTrue(stored.exists());

        // No icon at all.
        chooseIcon(editor, 2);
        assertEquals("", GridRun.read(garage.getId()).getImageName());
        assertFalse(stored.exists());

        // Both menu items toggle: the level becomes a favourite and, with show turned off, visible
        // 0.
        GridRun.menu(editor, R.id.action_level_favorite);
        GridRun.menu(editor, R.id.action_show_level);
        editor.onBackPressed();
        run.back(editor);

        garage = GridRun.find("Garage");
        assertEquals(colour & 0xFFFFFF, Color.parseColor(garage.getBackgroundColor()) & 0xFFFFFF);
        assertEquals(1, garage.getFavourite());
        assertEquals(0, garage.getVisible());
        assertEquals("Garage", run.cells().get(4));
        // Garage has no icon, so its favourite shows the title in capitals.
        assertEquals(asList("picture", "picture", "GARAGE"), run.favourites());
    }

    @Test
    public void levelEditorLoadsCopiesOfOtherLevelsAndDeletesTheLevel() throws Exception {
        GridRun.content();
        // The bedroom with a photo of its own, the kitchen with no picture.
        File images = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "images");
        images.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(images, "user_image1.jpg"));
        out.write(new byte[] {1, 2, 3});
        out.close();
        BJElement bedroom = GridRun.find("Bedroom");
        bedroom.setImageName("user_image1.jpg");
        GridRun.save(bedroom);
        BJElement kitchen = GridRun.find("Kitchen");
        kitchen.setImageName("");
        GridRun.save(kitchen);
        GridRun run = new GridRun();
        GridRun.menu(run.main, R.id.action_edit);
        // The living room, second of the favourites.
        run.tap(0);
        GridRun.popup(R.id.action_context_edit);
        LevelDetailActivity editor = run.open(run.main, LevelDetailActivity.class);
        int living = GridRun.find("Living room").getId();

        // Loading a level overwrites the edited level, which keeps its id: the title gains the
        // copy suffix, the three buttons are copied and the picture is copied to a new path.
        GridRun.menu(editor, R.id.action_load_level);
        run.search(editor, "Bedroom");
        BJElement copy = GridRun.read(living);
        assertEquals("Bedroom" + editor.getString(R.string.copy_text), copy.getTitle());
        assertEquals(3, copy.getSubElements().size());
        assertNotEquals(bedroom.getImagePath(), copy.getImagePath());
        assertTrue(new File(copy.getImagePath()).exists());
        // The copy is no favourite: the light moves up in the bar, no gap left.
        assertEquals(0, copy.getFavourite());
        // The copy is not a favourite, so the light closes the gap and its order becomes 1.
        assertEquals(1, GridRun.find("Light").getFavoriteDisplayOrder());

        GridRun.menu(editor, R.id.action_load_level);
        run.search(editor, "Kitchen");
        copy = GridRun.read(living);
        assertEquals("Kitchen" + editor.getString(R.string.copy_text), copy.getTitle());
        assertEquals("", copy.getImageName());
        assertEquals(asList("Fan 5 s", "Blender", NONE), GridRun.cells(editor).subList(0, 3));
        // Loading the kitchen over the copy leaves the bedroom itself with its three buttons.
        assertEquals(3, GridRun.find("Bedroom").getSubElements().size());

        GridRun.menu(editor, R.id.action_remove_level);
        GridRun.confirm();
        assertTrue(editor.isFinishing());
        run.back(editor);
        assertEquals(NONE, run.cells().get(0));
        // After removal, reading by the old id no longer gives back that level's id.
        assertNotEquals(living, GridRun.read(living).getId());
    }

    @Test
    public void screensLeftLeaveNoPictureLoaderRunning() {
        GridRun run = new GridRun();
        // Baseline number of loader threads before any screen is opened and left.
        int running = loaders();
        // A level opened and left; the level and button editors; a search typed twice.
        run.tap(0);
        run.pressBack();
        GridRun.menu(run.main, R.id.action_edit);
        run.tap(0);
        GridRun.popup(R.id.action_context_edit);
        run.back(run.open(run.main, LevelDetailActivity.class));
        run.tap(3);
        GridRun.popup(R.id.action_context_edit);
        run.back(run.open(run.main, ButtonDetailActivity.class));
        GridRun.menu(run.main, R.id.action_edit);
        GridRun.menu(run.main, R.id.action_search);
        // The queries are read at once, so their lists are shown before the screen is left.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SearchActivity search = run.open(run.main, SearchActivity.class);
        ((EditText) search.findViewById(R.id.search_src_text)).setText("b");
        ((EditText) search.findViewById(R.id.search_src_text)).setText("be");
        GridRun.idle();
        run.back(search);
        // Waits until every loader started by the screens left has ended, bringing the count back
        // to the baseline.
        GridRun.waitUntil(() -> loaders() == running);
    }

    /** Live threads running an ImageLoaderQueue, the picture loaders of grids, lists and editors. */
    private static int loaders() {
        int n = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                // A thread is counted once at the first matching run frame, however many such
                // frames its stack holds.
                if (frame.getClassName().endsWith("$ImageLoaderQueue") && frame.getMethodName().equals("run")) {
                    n++;
                    break;
                }
            }
        }
        return n;
    }

    private static void pickNumber(Activity activity, int item, int value) {
        GridRun.menu(activity, item);
        MaterialDialog dialog = GridRun.dialog();
        NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.numberPicker1);
        int old = picker.getValue();
        picker.setValue(value);
        // NumberPicker.setValue does not notify the change listener, so the listener is called by
        // hand with the old and new values before OK is pressed.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
        GridRun.ok(dialog);
    }

    private static void chooseIcon(LevelDetailActivity editor, int method) {
        // The icon view opens the choice of icon source; idle lets it appear before the option at
        // index method is picked.
        editor.findViewById(R.id.viewLevelIcon).performClick();
        GridRun.idle();
        GridRun.pick(method);
    }
}
