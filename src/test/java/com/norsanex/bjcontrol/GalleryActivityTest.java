package com.norsanex.bjcontrol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.norsanex.bjcontrol.database.DBManager;
import com.norsanex.bjcontrol.model.BJElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Follows a level's icon from its editor through GalleryActivity and back. The test stores a level
 * directly with DBManager and opens LevelDetailActivity on the new id. It picks the built-in icons
 * entry, then builds the gallery from the intent the editor asked to start, because Robolectric
 * records that start without running it. It re-tints the grid through the palette, taps a cell and
 * hands the gallery's result back to the editor before reading the stored level.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    /** The tint of grid cell 3 as the grid's current adapter draws it. */
    private static PorterDuffColorFilter tint(GridView grid) {
        // Passing null as the recycled view makes the adapter inflate a fresh cell, so the tint
        // read is the one the adapter applies now.
        ImageView icon = (ImageView) grid.getAdapter().getView(3, null, grid).findViewById(R.id.grid_image);
        return (PorterDuffColorFilter) icon.getDrawable().getColorFilter();
    }

    @Test
    public void levelIconIsPickedFromTheGalleryAndRetintedThroughThePalette() {
        BJElement level = new BJElement();
        level.setType(1);
        level.setTitle("Level");
        level.setBackgroundColor("#3366CC");
        level.setImageName("");
        DBManager db = new DBManager(RuntimeEnvironment.getApplication());
        // The returned id is the row the editor opens and the one read back at the end.
        int id = db.addElement(level);
        db.close();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LevelDetailActivity.class);
        intent.putExtra("idElement", id);
        LevelDetailActivity editor = Robolectric.buildActivity(LevelDetailActivity.class, intent).setup().get();
        ShadowActivity shadowEditor = shadowOf(editor);

        // Icon -> "Built-in icons" opens the gallery with the level's colour as tint.
        editor.findViewById(R.id.viewLevelIcon).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult started = shadowEditor.getNextStartedActivityForResult();
        assertEquals(GalleryActivity.class.getName(), started.intent.getComponent().getClassName());
        // Built from the recorded intent, the gallery gets the same extras the editor set,
        // including the level's colour as the starting tint.
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, started.intent).setup().get();
        GridView grid = (GridView) gallery.findViewById(R.id.gridGallery);
        assertEquals(new PorterDuffColorFilter(Color.parseColor("#3366CC"), PorterDuff.Mode.MULTIPLY), tint(grid));

        // Palette -> swatch 2 re-tints the grid.
        GridRun.idle();
        gallery.findViewById(R.id.action_level_palette).performClick();
        // Each idle lets the dialog and the re-tint posted to the main looper run before the next
        // step looks at them.
        GridRun.idle();
        ViewGroup swatches = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.colorChooserGrid);
        swatches.getChildAt(2).performClick();
        GridRun.idle();
        // The expected colour is entry 2 of the same colour array the palette lays out as
        // swatches.
        int picked = gallery.getResources().obtainTypedArray(R.array.colors).getColor(2, 0);
        assertEquals(new PorterDuffColorFilter(picked, PorterDuff.Mode.MULTIPLY), tint(grid));

        // Tapping grid cell 3 returns full-gallery icon 5 with the picked tint, which the level keeps.
        grid.performItemClick(null, 3, 0);
        assertEquals(5, shadowOf(gallery).getResultIntent().getIntExtra("imageId", -1));
        assertEquals(picked, shadowOf(gallery).getResultIntent().getIntExtra("colorFilter", 0));
        // Feeding the result back with the original intent and the gallery's result code is what
        // makes the editor store both the icon and the tint.
        shadowEditor.receiveResult(started.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        BJElement stored = GridRun.read(id);
        // The icon number is stored as text, so icon 5 becomes the image path "5".
        assertEquals("5", stored.getImagePath());
        assertEquals(picked, stored.getColorFilter());
    }
}
