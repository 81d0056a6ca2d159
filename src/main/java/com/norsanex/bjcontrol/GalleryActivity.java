/*
 * Shows the gallery images as a three-column grid tinted with the current colour filter, and
 * returns the picked image and filter to the caller. The grid skips the first two entries of the
 * application's gallery array, so grid positions and returned "imageId" values differ by 2 in
 * every direction. The filter and highlighted position come from the launching intent, or from the
 * saved state after recreation. Choosing a colour from the palette dialog rebuilds the adapter
 * with the new tint and recolours the action bar and system bars.
 */
package com.norsanex.bjcontrol;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

import com.norsanex.bjcontrol.adapters.GalleryAdapter;
import com.norsanex.bjcontrol.constants.AppConstants;
import com.norsanex.bjcontrol.controls.ColorChooserDialog;

import java.util.ArrayList;
import java.util.List;

public class GalleryActivity extends AppCompatActivity implements ColorChooserDialog.Callback {
    /**
     * Static, so the last chosen palette index is shared by every instance and outlives this
     * activity; -1 means no palette entry has matched yet.
     */
    static int selectedColorIndex = -1;
    GridView grid;
    private GalleryAdapter adapter;
    /**
     * ARGB colour used both to tint the grid images and to paint the bars; 0 when the intent
     * carries none.
     */
    private int colorFilter = 0;
    /**
     * Position in the shortened grid, which is the full gallery index minus 2.
     */
    private int imagePosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        getSupportActionBar().setTitle(getString(R.string.gallery_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            colorFilter = getIntent().getIntExtra("colorFilter", 0);
            // Converts the full gallery index to a grid position, e.g. an extra of 5 gives grid
            // position 3; with no extra the default 0 becomes -2.
            imagePosition = getIntent().getIntExtra("imagePosition", 0) - 2;
        } else {
            colorFilter = savedInstanceState.getInt("colorFilter");
            // The saved value is already a grid position, so it is not shifted by 2 again.
            imagePosition = savedInstanceState.getInt("imagePosition");
        }

        updateStatusColor(colorFilter);

        List<Integer> images = new ArrayList<>();
		for (int i = 0; i < BJApplication.getInstance().galleryImages.length; i++) {
			images.add(BJApplication.getInstance().galleryImages[i]);
		}

		// The first two gallery entries are not shown in the grid
		images.remove(0);
		// The int literal selects remove(int index), not remove(Object); the gallery array must
		// hold at least two entries or this throws.
		images.remove(0);

		// Unboxes the remaining ids into the int array the adapter takes.
		int[] imageIds = new int[images.size()];
		int position = 0;
		for (int val : images) {
			imageIds[position++] = val;
		}

        adapter = new GalleryAdapter(this, imageIds, colorFilter, imagePosition);
        grid = (GridView) findViewById(R.id.gridGallery);
        grid.setNumColumns(3);
        grid.setAdapter(adapter);

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {


                Intent resultIntent = new Intent();
                // Maps the grid position back to the full gallery index, e.g. the first cell (0)
                // returns imageId 2.
                resultIntent.putExtra("imageId", position + 2);
                resultIntent.putExtra("colorFilter", colorFilter);
                setResult(Activity.RESULT_OK, resultIntent);

                finish();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt("colorFilter", colorFilter);
        savedInstanceState.putInt("imagePosition", imagePosition);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Swaps in an adapter with no images and no tint so the grid no longer holds the image
        // ids, then drops both references.
        adapter = new GalleryAdapter(this, new int[0], 0, 0);
        adapter.notifyDataSetChanged();
        grid.setAdapter(adapter);
        adapter = null;
        grid = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The palette item re-tints the icons (action_level_palette below).
        getMenuInflater().inflate(R.menu.menu_gallery, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home: {
                Intent resultIntent = new Intent();
                // Returns the image the activity was opened with, since 5 became 3 and comes back
                // as 5; the no-extra case returns 0.
                resultIntent.putExtra("imageId", imagePosition + 2);
                resultIntent.putExtra("colorFilter", colorFilter);
                setResult(Activity.RESULT_OK, resultIntent);

                finish();
            }
            break;
            case R.id.action_level_palette:
                showCustomColorChooser();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void showCustomColorChooser() {
        try {
            ColorChooserDialog dialog = new ColorChooserDialog();

            TypedArray colorArray = getResources().obtainTypedArray(R.array.colors);

            // Looks for an exact ARGB match of the current filter; if none matches, the previous
            // static index is passed on unchanged.
            for (int i = 0; i < colorArray.length(); i++) {
                if (colorFilter == colorArray.getColor(i,0)) {
                    selectedColorIndex = i;
                    break;
                }
            }

            // The TypedArray must be recycled once its colours have been read.
            colorArray.recycle();

            dialog.show(this, selectedColorIndex);
        } catch (Exception ex) {
            // Any failure is only logged, and no dialog is shown.
            Log.e(AppConstants.TAG, "Show custom solor chooser error: " + ex.getMessage());
        }
    }

    @Override
    public void onColorSelection(int colorIndex, int colorResource, int darkerColor) {
        selectedColorIndex = colorIndex;
        // The palette colour becomes the new filter that is returned when the user picks an image
        // or goes back.
        colorFilter = colorResource;

        List<Integer> images = new ArrayList<>();
        for (int i = 0; i < BJApplication.getInstance().galleryImages.length; i++) {
            images.add(BJApplication.getInstance().galleryImages[i]);
        }

        // Same list build as in onCreate, so grid positions keep the same offset of 2.
        images.remove(0);
        images.remove(0);

        int[] imageIds = new int[images.size()];
        int position = 0;
        for (int val : images) {
            imageIds[position++] = val;
        }

        // A fresh adapter is needed because the tint is fixed when the adapter is created.
        GalleryAdapter adapter = new GalleryAdapter(this, imageIds, colorFilter, imagePosition);
        grid.setAdapter(adapter);

        updateStatusColor(colorFilter);
    }

    private void updateStatusColor(int color) {
        try {

            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
            }

            // Lollipop or newer;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = this.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                int newColor = color;
                float[] hsv = new float[3];
                Color.colorToHSV(newColor, hsv);
                // Scales the HSV value down by 20% for a darker status bar, e.g. a value of 1.0
                // becomes 0.8 while hue and saturation stay the same.
                hsv[2] *= 0.8f;
                newColor = Color.HSVToColor(hsv);
                window.setStatusBarColor(newColor);
                // The navigation bar keeps the undarkened colour.
                window.setNavigationBarColor(color);
            }
        } catch (Exception ex) {
            Log.e(AppConstants.TAG, "Exception: " + ex.getMessage());
        }
    }


}
