/*
 * Edits one level of the control tree. It loads the level's database row, or inserts a new one
 * first, and shows the level's sub-elements in a grid of rows times columns slots. The user can
 * add, move, edit, hide or delete cells, and can change the level's title, icon, colour, grid
 * size, favourite flag and visibility. Each change is written at once through a DBManager that is
 * opened and closed around that one operation, and the grid or header is then rebuilt from the
 * updated element. The field elementInEditionPosition links a grid tap to a second tap that
 * completes a move, or to the later result of a child activity. Custom icon pictures load through
 * the application bitmap cache, a worker task and a queue thread.
 */
package com.norsanex.bjcontrol;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.norsanex.bjcontrol.adapters.GridElementsAdapter;
import com.norsanex.bjcontrol.constants.AppConstants;
import com.norsanex.bjcontrol.controls.ColorChooserDialog;
import com.norsanex.bjcontrol.database.DBManager;
import com.norsanex.bjcontrol.model.BJAction;
import com.norsanex.bjcontrol.model.BJElement;
import com.norsanex.bjcontrol.utils.BitmapUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Colour choices from the dialog opened in showCustomColorChooser come back in onColorSelection.
 */
public class LevelDetailActivity extends AppCompatActivity implements ColorChooserDialog.Callback {
    /**
     * Holds one entry per grid slot, built by initAdapter. Empty slots hold placeholder elements,
     * so a grid position is also an index into this list.
     */
    private ArrayList<BJElement> elementsList;
    private GridElementsAdapter mAdapter;
    private GridView viewElements;
    private LinearLayout viewLevelIcon;
    private EditText edtLevel;
    private ImageView imgLevelIcon;
    private ImageButton btnAddElement;
    /**
     * Cell size in pixels, computed in initUI from the screen size and the level's row and column
     * counts, and passed to every new adapter.
     */
    private int rowWidth, rowHeight;
    /**
     * Is -1 when nothing is pending. Otherwise it is the slot of a cell chosen for moving, or the
     * slot where a new element will be placed once a child activity returns.
     */
    private int elementInEditionPosition = -1;
    /**
     * The level being edited. Several changes replace it with a fresh read from the database, so
     * any reference to its old sub-element list goes stale.
     */
    protected BJElement element = null;
    /**
     * This is static, so the last chosen palette index outlives this activity. It is passed to the
     * next chooser when the current colour is not in the palette.
     */
    private static int selectedColorIndex = -1;
    private Uri cameraUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_level_detail);

        // A new level arrives with idParent and position extras and no idElement; an existing
        // level arrives with idElement.
        int idElement = getIntent().getIntExtra("idElement", -1);
        // After recreation the saved id is used, so a level inserted on first start is read back
        // rather than inserted a second time.
        if (idElement==-1 && savedInstanceState!=null)
            idElement = savedInstanceState.getInt("elementId");

        // Ids above 0 are stored rows.
        if (idElement>0) {
            DBManager db = new DBManager(this);
            try {
                element = db.readElement(idElement);
                // A missing row or a read failure closes the activity. The early return keeps the
                // view setup below from running.
                if (element==null) {
                    backPressed(false);
                    return;
                }
            }catch (Exception e) {
                Log.e(AppConstants.TAG, "Error edit element: "+e.getMessage());
                backPressed(false);
                return;
            } finally {
                db.close();
            }
        }else {
            // Creating a new level needs both a parent and a slot, and a negative value for either
            // closes the activity.
            int idParent = getIntent().getIntExtra("idParent", -1);
            int position = getIntent().getIntExtra("position", -1);
            int type = getIntent().getIntExtra("type", AppConstants.TYPE_LEVEL);
            if (idParent<0 || position<0) {
                backPressed(false);
                return;
            }
            // The new level is visible and takes the parent's colour when one was passed. It is
            // inserted at once so its id exists before any child is added under it; onBackPressed
            // deletes it again if it is left empty.
            element = new BJElement();
            element.setIdParent(idParent);
            element.setDisplayOrder(position);
            element.setVisible(1);
            element.setType(type);
            String colorElement = getIntent().getStringExtra("color");
            if (colorElement != null && !colorElement.isEmpty())
                element.setBackgroundColor(colorElement);

            DBManager db = new DBManager(this);
            try {
                int id = db.addElement(element);
                // addElement returns -1 when the insert fails.
                if (id==-1) {
                    backPressed(false);
                    return;
                }
                element.setId(id);
            }catch (Exception e) {
                Log.e(AppConstants.TAG, "Error edit element: "+e.getMessage());
                backPressed(false);
                return;
            } finally {
                db.close();
            }
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Order matters here. initComponents looks up the views that the later calls use, and
        // initUI computes the cell size before it builds the adapter.
        initComponents();
        initListeners();
        initUI();
        initActivityColors();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Interrupting the queue thread makes its blocking take or sleep throw, which ends its
        // loop.
        imgLoader.t.interrupt();
        // The activity may finish from onCreate before the grid was set up
        if (mAdapter == null) return;
        // The adapter is emptied, its listener is removed and release() is called before the
        // shared list is cleared.
        mAdapter.clear();
        mAdapter.removeElementListener(elementListener);
        mAdapter.notifyDataSetChanged();
        mAdapter.release();
        elementsList.clear();
        // An empty adapter with zero sizes replaces the old one, so the grid drops the old cells
        // before the references are cleared. It loads no pictures, so its loader ends at once.
        viewElements.setAdapter(new GridElementsAdapter(this, R.layout.item_element, elementsList, 0, 0, false, 0, 0, 0, false));
        ((GridElementsAdapter) viewElements.getAdapter()).release();
        mAdapter = null;
        viewElements = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only the id is kept; onCreate reads everything else back from the database.
        savedInstanceState.putInt("elementId", element.getId());
    }

    private void initActivityColors() {
        // The stored colour is a string such as "#3F51B5". It is parsed once for the bars and once
        // for the add button.
        int color = Color.parseColor(element.getBackgroundColor());
        updateStatusColor(color);
        setAddButtonColor(Color.parseColor(element.getBackgroundColor()));
    }

    @Override
    public void onBackPressed() {
        // The result is set before finishing, so the parent sees RESULT_OK and reloads its own
        // grid.
        setResult(RESULT_OK);
        super.onBackPressed();
        // A level is deleted when it has no title (stored or typed), no image and no sub-elements.
        // This drops the row onCreate inserted for a level the user never filled in. Any other
        // level keeps the typed title.
        if (element==null || ((element.getTitle() == null || element.getTitle().isEmpty()) && edtLevel.getText().toString().isEmpty()
                && (element.getImagePath() == null || element.getImagePath().isEmpty()) && (element.getSubElements()== null || element.getSubElements().size() == 0))) {
            DBManager db = new DBManager(this);
            try {
                db.deleteElement(element);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.close();
            }
        }else {
            this.updateTitle();
        }
    }

    /**
     * Finishes without the empty-level cleanup or title save done by onBackPressed. onCreate uses
     * it when the level cannot be read or created.
     */
    public void backPressed(boolean state) {
        finish();
    }

    /**
     * Tints the action bar with the level colour. From Lollipop on it also tints the status bar
     * with the same hue at 0.8 of its HSV value (a value of 1.0 becomes 0.8), and the navigation
     * bar with the colour unchanged. The title field background is tinted by multiplying, with
     * colour 0 replaced by bar_primary. Any failure is logged, and the remaining steps are
     * skipped.
     */
    private void updateStatusColor(int color) {
        try {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                int newColor = color;
                float[] hsv = new float[3];
                Color.colorToHSV(newColor, hsv);
                hsv[2] *= 0.8f; // value component
                newColor = Color.HSVToColor(hsv);
                window.setStatusBarColor(newColor);
                window.setNavigationBarColor(color);
            }
            // mutate gives this drawable its own state, so the tint does not reach other users of
            // bg_textview.
            Drawable drawable = getResources().getDrawable(R.drawable.bg_textview);
            int i = (color==0) ? getResources().getColor(R.color.bar_primary) : color;
            drawable.mutate().setColorFilter(i, PorterDuff.Mode.MULTIPLY);
            findViewById(R.id.edtLevel).setBackgroundDrawable(drawable);
        }catch (Exception e) {
            Log.e(AppConstants.TAG, "Exception: "+e.getMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_level, menu);

        // The icon follows the stored flag: 0 shows the off icon and any other value shows the on
        // icon.
        menu.findItem(R.id.action_level_favorite).setIcon(getResources().getDrawable(element.getFavourite()==0 ? R.drawable.ic_action_favorite_off : R.drawable.ic_action_favorite_on));
        invalidateOptionsMenu();

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Picks the sixth menu item by index, so this relies on the item order in menu_edit_level.
        // The title offers the opposite of the current visibility.
        menu.getItem(5).setTitle(getString((element.getVisible()==1 ? R.string.menu_action_hide_level : R.string.menu_action_show_level)));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                this.onBackPressed();
                return true;

            case R.id.action_level_rows:
                // true edits rows and false edits columns.
                showSelectRowsOrColumns(true);
                return true;

            case R.id.action_level_columns:
                showSelectRowsOrColumns(false);
                return true;

            // The search screen lists levels. Its pick comes back as REQUEST_DUPLICATE_ELEMENT and
            // overwrites this level.
            case R.id.action_load_level:
                Intent i = new Intent(this, SearchActivity.class);
                i.putExtra("levels", true);
                startActivityForResult(i, AppConstants.REQUEST_DUPLICATE_ELEMENT);
                return true;

            case R.id.action_level_palette:
                showCustomColorChooser();
                return true;

            case R.id.action_level_favorite:
                changeFavoriteStatus();
                // changeFavoriteStatus has already toggled the flag, so the icon is set from the
                // new value.
                item.setIcon(getResources().getDrawable(element.getFavourite()==0 ? R.drawable.ic_action_favorite_off : R.drawable.ic_action_favorite_on));
                return true;

            case R.id.action_remove_level:
                // -1 targets this level itself rather than a grid cell; the same holds for
                // visibility below.
                attemptDeleteElement(-1);
                return true;

            case R.id.action_show_level:
                changeElementVisibility(-1);
                return true;

            default:
                super.onOptionsItemSelected(item);

        }
        return super.onOptionsItemSelected(item);
    }

    private void initUI() {
        try {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            int actionBarHeight = 0;
            TypedValue tv = new TypedValue();
            if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            // The grid height is the screen height minus the favourites bar, action bar and status
            // bar, the large padding on both sides, and one medium gap between each pair of rows.
            // The width subtracts the same side padding and one medium gap between each pair of
            // columns.
            int containerHeight = height - (int) getResources().getDimension(R.dimen.view_favorite_height) - actionBarHeight - 2 * (int) getResources().getDimension(R.dimen.padding_large) - (int) getResources().getDimension(R.dimen.padding_medium) * (element.getNumRows()-1) - getStatusBarHeight();
            int containerWidth = width - 2 * (int) getResources().getDimension(R.dimen.padding_large) - (int) getResources().getDimension(R.dimen.padding_medium) * (element.getNumColumns()-1);
            int densityDpi = (int)(getResources().getDisplayMetrics().density);
            // The density was truncated to an int, so every density below 2.0, including 1.5,
            // passes this test and loses 20 more pixels of height.
            if (densityDpi <= 1.5) containerHeight=containerHeight-20;
            // Integer division shares the space evenly and drops the remainder: 1210 pixels over 3
            // rows gives rows of 403. A row or column count of 0 throws here, and the catch leaves
            // the grid unchanged.
            rowHeight = containerHeight/element.getNumRows();
            rowWidth = containerWidth/element.getNumColumns();
            viewElements.setNumColumns(element.getNumColumns());
            // The column count is set before the adapter is swapped, so the new cells are laid out
            // in the new shape.
            resetAdapter();
            initImage();
            if (element.getTitle()!=null && !element.getTitle().isEmpty())
                edtLevel.setText(element.getTitle());
        }catch (Exception e) {
            Log.e(AppConstants.TAG, "InitGUI cells error: "+e.getMessage());
        }
    }

    private void resetAdapter() {
        // Saving and restoring the grid state around the swap keeps the scroll position when the
        // adapter is rebuilt.
        Parcelable state = viewElements.onSaveInstanceState();
        initAdapter();
        viewElements.setAdapter(mAdapter);
        viewElements.onRestoreInstanceState(state);
    }

    /**
     * The image path is either a decimal index into the application's built-in icons or a picture
     * file path.
     */
    private void initImage() {
        if (element.getImagePath()!=null && !element.getImagePath().isEmpty()) {
            try {
                // parseInt succeeds only for an index: "12" selects resourceImages[12] and tints
                // it with the stored filter, or with color_filter_default when that is 0. Any
                // other text throws NumberFormatException and is handled as a picture file.
                int resourcePosition = Integer.parseInt(element.getImagePath());
                int colorFilter = element.getColorFilter();
                Drawable drawable = getResources().getDrawable(BJApplication.getInstance().resourceImages[resourcePosition]);
                if (colorFilter == 0) colorFilter = getResources().getColor(R.color.color_filter_default);
                drawable.mutate().setColorFilter(colorFilter, PorterDuff.Mode.MULTIPLY);
                imgLevelIcon.setImageDrawable(drawable);
            } catch (NumberFormatException e) {
                Bitmap bitmap = BJApplication.getInstance().getBitmapFromCache(element.getImagePath());
                // The path is registered under the element id and the view takes that same id. A
                // loader that finishes later can then check that the view still shows this element
                // before drawing.
                hshPaths.put(element.getId(), element.getImagePath());
                if (imgLevelIcon != null) {
                    imgLevelIcon.setId(element.getId());
                    if (bitmap != null) {
                        imgLevelIcon.setImageBitmap(bitmap);
                    } else {
                        // On a cache miss the worker task hands the view to the loader queue.
                        new LevelDetailActivity.BitmapWorkerTask().execute(imgLevelIcon, element.getId());
                    }
                }
            }
        }else {
            // With no image set, the plus icon is shown.
            imgLevelIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_plus));
        }
    }

    /**
     * Lays out rows times columns times MAX_PAGES_GRID slots and fills each one from the
     * sub-elements.
     */
    private void initAdapter() {
        elementsList = new ArrayList<>();
        // For 2 rows and 3 columns this gives 6 slots per page times MAX_PAGES_GRID pages.
        int maxDisplayOrder = element.getNumRows()*element.getNumColumns()*AppConstants.MAX_PAGES_GRID;
        // A copy is used so matched sub-elements can be removed without touching the level's own
        // list.
        ArrayList<BJElement> temp = (ArrayList<BJElement>)element.getSubElements().clone();
        for (int i = 0; i < maxDisplayOrder; i++) {
            // The first remaining sub-element whose display order equals i takes slot i. Removing
            // it shortens later scans, and the break right after the removal leaves the loop
            // before the iterator can notice the change. A second element with the same order, or
            // one with an order outside the slot range, gets no slot and is not shown.
            for (BJElement item : temp) {
                if (item.getDisplayOrder()==i) {
                    elementsList.add(item);
                    temp.remove(item);
                    break;
                }
            }
            // When nothing matched, the list is still one short of i plus one, so a placeholder
            // fills slot i. Sub-elements at orders 0 and 2 give element, placeholder, element for
            // slots 0 to 2.
            if (elementsList.size()<=i) elementsList.add(new BJElement(i));
        }
        // Sorted with BJElement's own ordering.
        Collections.sort(elementsList);

        // The previous adapter is released before it is replaced.
        if (mAdapter != null) mAdapter.release();
        // The level's colour and grid shape are passed so the cells match the header.
        mAdapter = new GridElementsAdapter(this, R.layout.item_element, elementsList, rowHeight, rowWidth, true, element.getNumRows(), element.getNumColumns(), Color.parseColor(element.getBackgroundColor()), false);
        mAdapter.addElementListener(elementListener);
    }

    /**
     * Handles taps on grid cells, working with the slot that the Move menu entry stores in
     * elementInEditionPosition.
     */
    private GridElementsAdapter.ClickElementListener elementListener = new GridElementsAdapter.ClickElementListener() {

        @Override
        public void onClick(View v, int position, long id) {
            try {
                // Tapping the cell being moved again cancels the move, and initUI rebuilds the
                // grid, which clears the highlight.
                if (position==elementInEditionPosition) {
                    elementInEditionPosition=-1;
                    initUI();
                }else if (elementInEditionPosition>-1) {
                    BJElement el1 = elementsList.get(elementInEditionPosition);
                    BJElement el2 = elementsList.get(position);
                    el1.setDisplayOrder(position);
                    el2.setDisplayOrder(elementInEditionPosition);
                    DBManager db = new DBManager(getApplicationContext());
                    try {
                        db.updateElement(el1);
                        if (el2.getId()>0) db.updateElement(el2);
                        // Re-reading the level refreshes its sub-element list with the new orders
                        // before the grid is rebuilt from it.
                        element =db.readElement(element.getId());
                    } catch (Exception e) {
                        Log.e(AppConstants.TAG, "Editing visibility error: " + e.getMessage());
                    } finally {
                        db.close();
                    }
                    resetAdapter();
                    elementInEditionPosition=-1;
                } else {
                    // With nothing pending, a tap opens the same menu as a long press.
                    showItemMenuContext(v, position);
                }
            }catch (Exception e) {}
        }
    };

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initComponents() {
        viewLevelIcon = (LinearLayout) findViewById(R.id.viewLevelIcon);
        imgLevelIcon = (ImageView) findViewById(R.id.imgLevelIcon);
        edtLevel = (EditText)findViewById(R.id.edtLevel);
        btnAddElement = (ImageButton)findViewById(R.id.btnAddElement);
        // From Lollipop on, the add button casts an oval shadow sized by fab_size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ViewOutlineProvider viewOutlineProvider = new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    int size = getResources().getDimensionPixelSize(R.dimen.fab_size);
                    outline.setOval(0, 0, size, size);
                }
            };
            btnAddElement.setOutlineProvider(viewOutlineProvider);
        }
        // The add button starts hidden, and this class does not show it again.
        btnAddElement.setVisibility(View.GONE);
        viewElements = (GridView) findViewById(R.id.viewElements);
    }

    /**
     * Holds the number picked in showSelectRowsOrColumns, shared between the picker listener and
     * the OK button.
     */
    int value = 2;
    private void initListeners() {
        viewElements.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Long presses open the cell menu only when no slot is pending. Otherwise the
                    // press is not consumed.
                    if (elementInEditionPosition==-1) {
                        showItemMenuContext(view, position);
                        return true;
                    }
                } catch (Exception e) {
                }
                return false;
            }
        });

        btnAddElement.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Finds the slot for the new element. The first element with id -1 gives its own
                // order, and each stored element before it pushes the choice one past its own
                // order. Stored orders 0 and 1 followed by an id -1 entry at order 2 give slot 2.
                elementInEditionPosition = 0;
                for (BJElement e:elementsList) {
                    if (e.getId()==-1) {
                        elementInEditionPosition = e.getDisplayOrder();
                        break;
                    }else if (elementInEditionPosition<=e.getDisplayOrder()) elementInEditionPosition = e.getDisplayOrder() + 1;
                }

                // PopupLevelActivity chooses the kind of element. Its answer returns as
                // REQUEST_CONTEXT_MENU and reaches addElement with this slot.
                Intent intent = new Intent(LevelDetailActivity.this, PopupLevelActivity.class);
                intent.putExtra("color", element.getBackgroundColor());
                startActivityForResult(intent, AppConstants.REQUEST_CONTEXT_MENU);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
        });

        viewLevelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseInputMethod();
            }
        });

        edtLevel.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Leaving the title field saves the title.
                if (!hasFocus) updateTitle();
            }
        });

        edtLevel.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    // Done moves focus away from the field, which triggers the save above.
                    // Returning false keeps the default editor handling.
                    edtLevel.clearFocus();
                    btnAddElement.requestFocus();
                }
                return false;
            }
        });
    }

    private void chooseInputMethod() {
        // Options are taken by position: 0 opens the built-in icons, 1 opens the device gallery,
        // and any other entry removes the image.
        CharSequence[] menuOptions = getResources().getStringArray(R.array.image_input_methods);
        String img = element.getImagePath();
        // Si no tiene imagen puesta eliminar la opcion de eliminar
        if ((img==null || img.isEmpty()))
            menuOptions = Arrays.copyOfRange(menuOptions, 0, menuOptions.length-1);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.image_choose_input_method));
        builder.setItems(menuOptions, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item==0) {
                    showBJControlIcons();
                }else if (item==1) {
                    showGallery();
                }else {
                    removeImageSelected();
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Deletes the picture file if the path names one, then clears the image name and tint, saves,
     * and redraws the icon from the updated element. Failures are ignored.
     */
    private void removeImageSelected() {
        try {
            File file = new File(element.getImagePath());
            file.delete();

            element.setImageName("");
            element.setColorFilter(0);

            DBManager db = new DBManager(getApplicationContext());
            try {
                db.updateElement(element);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.close();
            }

            initImage();
        } catch (Exception e) {}
    }

    private void showGallery() {
        // The picked picture returns as GALLERY_REQUEST.
        cameraUri=null;
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, AppConstants.GALLERY_REQUEST);
    }

    private void showBJControlIcons() {
        Intent galleryIntent = new Intent(this, GalleryActivity.class);
        // The icon gallery gets the current tint, or the level colour when no tint is stored. It
        // also gets the current icon index, or -1 when the image is a file or missing.
        galleryIntent.putExtra("colorFilter", (element.getColorFilter()!=0 ? element.getColorFilter() : Color.parseColor(element.getBackgroundColor())));
        int imagePosition = -1;
        try {
            imagePosition = Integer.parseInt(element.getImagePath());
        }catch(Exception e) {}
        galleryIntent.putExtra("imagePosition", imagePosition);
        startActivityForResult(galleryIntent, AppConstants.REQUEST_SELECT_IMAGE);
    }

    /**
     * Copies the typed text into the element and saves it. A failed save is only logged, and the
     * new title stays in memory.
     */
    private void updateTitle() {
        element.setTitle(edtLevel.getText().toString());
        DBManager db = new DBManager(this);
        try {
            db.updateElement(element);
        } catch (Exception e) {
            Log.e(AppConstants.TAG, "Title update error: "+e.getMessage());
        } finally {
            db.close();
        }
    }

    private void setAddButtonColor(int colorFilter) {
        Drawable drawable = getResources().getDrawable(R.drawable.ripple);
        // A colour of 0 falls back to bar_primary, as in updateStatusColor.
        int i = (colorFilter==0) ? getResources().getColor(R.color.bar_primary) : colorFilter;
        drawable.mutate().setColorFilter(i, PorterDuff.Mode.MULTIPLY);
        btnAddElement.setBackgroundDrawable(drawable);
    }

    /**
     * Reads the platform's status bar height. It returns 0 when the resource is not found, which
     * leaves the grid that much taller.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public void showItemMenuContext(View view, final int position){
        PopupMenu popup = new PopupMenu(this, view, Gravity.CENTER);

        MenuInflater inflater = popup.getMenuInflater();
        BJElement el = elementsList.get(position);
        // An id of 0 or less marks an empty slot. The slot is remembered and the element type
        // chooser opens instead of a menu.
        if (el.getId() <= 0) {
            elementInEditionPosition = position;
            Intent intent = new Intent(LevelDetailActivity.this, PopupLevelActivity.class);
            intent.putExtra("color", element.getBackgroundColor());
            startActivityForResult(intent, AppConstants.REQUEST_CONTEXT_MENU);
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        }else {
            inflater.inflate(R.menu.menu_context_element, popup.getMenu());

            MenuItem visibleMenuItem = popup.getMenu().findItem(R.id.action_context_visible);
            // The entry offers the opposite of the current state, with a matching icon.
            visibleMenuItem.setTitle(el.getVisible()==1 ? getString(R.string.invisible) : getString(R.string.visible));
            visibleMenuItem.setIcon(getResources().getDrawable(el.getVisible() == 1 ? R.drawable.ic_context_visible_off : R.drawable.ic_context_visible));

            // Jump buttons get no edit entry.
            if (el.getType()==AppConstants.TYPE_BUTTON_JUMP) {
                popup.getMenu().findItem(R.id.action_context_edit).setVisible(false);
            }

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.action_context_delete:
                            attemptDeleteElement(position);
                            break;

                        case R.id.action_context_edit:
                            Intent intent;
                            // Buttons and jump buttons open the button editor; any other type
                            // opens another LevelDetailActivity on the child. Both return as
                            // REQUEST_ADD_ELEMENT, which reloads this level.
                            if (elementsList.get(position).getType() == AppConstants.TYPE_BUTTON || elementsList.get(position).getType() == AppConstants.TYPE_BUTTON_JUMP)
                                intent = new Intent(LevelDetailActivity.this, ButtonDetailActivity.class);
                            else
                                intent = new Intent(LevelDetailActivity.this, LevelDetailActivity.class);
                            intent.putExtra("idElement", elementsList.get(position).getId());
                            startActivityForResult(intent, AppConstants.REQUEST_ADD_ELEMENT);
                            break;

                        case R.id.action_context_move:
                            // The move completes on the next tap in the grid listener.
                            elementInEditionPosition = position;
                            // GridView keeps child views only for visible cells, so the position
                            // is offset by the first visible one. An off-screen cell gives null
                            // and is not highlighted.
                            View v = viewElements.getChildAt(position - viewElements.getFirstVisiblePosition());
                            if (v != null) {
                                v.findViewById(R.id.viewElementBackground).setBackgroundColor(getResources().getColor(R.color.item_selected));
                                v.findViewById(R.id.txtElementName).setBackgroundColor(getResources().getColor(R.color.item_selected));
                            }
                            break;

                        case R.id.action_context_visible:
                            changeElementVisibility(position);
                            break;

                        default:
                            break;
                    }
                    // false is returned for every entry.
                    return false;
                }
            });

            // Reflection reaches PopupMenu's private field mPopup and calls setForceShowIcon so
            // the entries show their icons. If any step fails, the menu is shown without icons and
            // the offset step is skipped.
            Object menuHelper;
            Class[] argTypes;
            try {
                Field fMenuHelper = PopupMenu.class.getDeclaredField("mPopup");
                fMenuHelper.setAccessible(true);
                menuHelper = fMenuHelper.get(popup);
                argTypes = new Class[]{boolean.class};
                menuHelper.getClass().getDeclaredMethod("setForceShowIcon", argTypes).invoke(menuHelper, true);
            } catch (Exception e) {
                Log.w(AppConstants.TAG, "error forcing menu icons to show", e);
                popup.show();
                return;
            }

            popup.show();

            // After showing, the inner list popup is found the same way. Its vertical offset is
            // set to minus its own height and it is shown again, which moves the list up by that
            // height. A failure here is only logged.
            try {
                Field fListPopup = menuHelper.getClass().getDeclaredField("mPopup");
                fListPopup.setAccessible(true);
                Object listPopup = fListPopup.get(menuHelper);
                argTypes = new Class[]{int.class};
                Class listPopupClass = listPopup.getClass();
                int height = (Integer) listPopupClass.getDeclaredMethod("getHeight").invoke(listPopup);
                listPopupClass.getDeclaredMethod("setVerticalOffset", argTypes).invoke(listPopup, (-height));
                listPopupClass.getDeclaredMethod("show").invoke(listPopup);
            } catch (Exception e) {
                Log.w(AppConstants.TAG, "Unable to force offset", e);
            }
        }
    }

    /**
     * position -1 means this level itself; any other value means a grid cell.
     */
    private void attemptDeleteElement(final int position) {
        final BJElement el = (position>-1 ? elementsList.get(position) : element);
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.delete_element_dialog_title))
                .setMessage(getString(R.string.delete_element_dialog_message))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        DBManager db = new DBManager(getApplicationContext());
                        try {
                            // After a successful delete the level is re-read, so its sub-element
                            // list drops the removed child.
                            if (db.deleteElement(el)) element=db.readElement(element.getId());

                        } catch (Exception e) {
                            Log.e(AppConstants.TAG, "Delete element error: "+e.getMessage());
                        } finally {
                            db.close();
                        }
                        // Removing a cell rebuilds the grid. Removing this level returns deleted
                        // true to the caller and finishes.
                        if (position>-1) {
                            resetAdapter();
                        }else {
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("deleted", true);
                            setResult(RESULT_OK, resultIntent);
                            finish();
                        }
                    }})
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {}})
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap bitmap;
        ByteArrayOutputStream bytes;
        String path;
        File f;
        String fileName;
        FileOutputStream fo;
        int type;
        switch (requestCode) {
            // A child editor that returns RESULT_OK, as this activity does in onBackPressed, makes
            // the level be re-read and redrawn to show the new or changed child.
            case AppConstants.REQUEST_ADD_ELEMENT: {
                if (resultCode == RESULT_OK) {
                    DBManager db = new DBManager(getApplicationContext());
                    try {
                        element = db.readElement(element.getId());
                        initUI();
                    } catch (Exception e) {
                        Log.e(AppConstants.TAG, "add element error: "+e.getMessage());
                    } finally {
                        db.close();
                    }
                }
                break;
            }
            case AppConstants.REQUEST_CONTEXT_MENU: {
                // A cancelled chooser gives no data, so type stays -1 and addElement only clears
                // the pending slot.
                type = -1;
                if (data != null)
                    type = data.getIntExtra("context_action", -1);
                addElement(type);
                break;
            }
            case AppConstants.REQUEST_SELECT_IMAGE:
                // Only an actual icon pick replaces the image, and the old picture file is deleted
                // first.
                if (resultCode == RESULT_OK && data!=null && data.getIntExtra("imageId", -1)!=-1) {
                    try{
                        File file = new File(element.getImagePath());
                        file.delete();
                    }catch (Exception e) {}
                    // imageId -1 means no icon was picked (Up with a photo), which keeps the
                    // picture. Otherwise the index is stored as its decimal string, and initImage
                    // then parses it as a resource index. The tint comes from the gallery result,
                    // 0 if none.
                    element.setImageName(data.getIntExtra("imageId", -1)!=-1 ? data.getIntExtra("imageId", -1)+"" : "");
                    element.setColorFilter(data.getIntExtra("colorFilter", 0));

                    DBManager db = new DBManager(getApplicationContext());
                    try {
                        db.updateElement(element);
                    } catch (Exception e) {
                    } finally {
                        db.close();
                    }
                    initImage();
                }
                break;
            case AppConstants.GALLERY_REQUEST:
                // Decodes the picked picture, recompresses it as JPEG at quality 100, and writes
                // it under a timestamped name in the app's external files folder. The old file is
                // deleted only after the new one is written. Only the file name is stored, with
                // tint 0. A failure before that point is logged and leaves the element unchanged.
                if (resultCode == RESULT_OK) {
                    try {
                        bitmap = BitmapUtils.decodeUri(data.getData());
                        bytes = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                        path = BJApplication.getInstance().getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + File.separator + AppConstants.IMAGES_FOLDER;
                        File folder = new File(path);
                        folder.mkdirs();
                        fileName = "user_image" + Calendar.getInstance().getTimeInMillis() + ".jpg";
                        f = new File(path + File.separator + fileName);
                        f.createNewFile();
                        fo = new FileOutputStream(f);
                        fo.write(bytes.toByteArray());
                        fo.close();
                        try {
                            File file = new File(element.getImagePath());
                            file.delete();
                        } catch (Exception e) {}
                        element.setImageName(fileName);
                        element.setColorFilter(0);
                        DBManager db = new DBManager(getApplicationContext());
                        try {
                            db.updateElement(element);
                        } catch (Exception e) {
                        } finally {
                            db.close();
                        }
                        initImage();
                    } catch (Exception e) {
                        Log.e(AppConstants.TAG, "Error save user image: "+e.getMessage());
                    }
                }
                break;
            case AppConstants.REQUEST_DUPLICATE_ELEMENT:
                if (resultCode == RESULT_OK && data!=null) {
                    int id = data.getIntExtra("elementId", -1);
                    if (id>-1) {
                        DBManager db = new DBManager(getApplicationContext());
                        try {
                            // Loading a level overwrites this element in place. Its current
                            // actions and sub-elements are deleted first. The chosen level is then
                            // read, and its id, parent, display order and type are replaced by
                            // this element's so it takes the same slot. Favourite is cleared and
                            // the copy suffix is added to the title.
                            BJElement newElement = db.readElement(id);
                            for (BJAction action : element.getActions())
                                db.deleteAction(action);
                            for (BJElement e : element.getSubElements())
                                db.deleteElement(e);
                            element.setActions(new ArrayList<BJAction>());
                            element.setSubElements(new ArrayList<BJElement>());
                            newElement.setTitle(newElement.getTitle() + getString(R.string.copy_text));
                            newElement.setId(element.getId());
                            newElement.setIdParent(element.getIdParent());
                            newElement.setDisplayOrder(element.getDisplayOrder());
                            newElement.setType(element.getType());
                            // A favourite's place in the favourites order is released before the
                            // copy is marked as not favourite.
                            if (element.getFavourite() == 1) db.updateFavoritesPosition(element);
                            newElement.setFavourite(0);
                            // updateIdParent inserts copies of the chosen level's children under
                            // this level's id.
                            element = updateIdParent(newElement);

                            // A user image file, when there is one, is copied so the imported
                            // level gets its own
                            try {
                                Integer.parseInt(element.getImagePath());
                            } catch (NumberFormatException e) {
                                if (!TextUtils.isEmpty(element.getImageName())) {
                                    path = BJApplication.getInstance().getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + File.separator + AppConstants.IMAGES_FOLDER;
                                    File oldImage = new File(element.getImagePath());
                                    fileName = "user_image" + Calendar.getInstance().getTimeInMillis() + ".jpg";
                                    f = new File(path + File.separator + fileName);
                                    copy(oldImage, f);
                                    element.setImageName(fileName);
                                }
                            }
                            // Writes the merged element over this level's row.
                            db.updateElementRecursive(element);
                        } catch (Exception e) {
                            Log.e(AppConstants.TAG, "Error load level: " + e.getMessage());
                        } finally {
                            db.close();
                        }
                    }
                    // Colours, grid and menu are refreshed whether or not the load succeeded, from
                    // the element as it now stands in memory.
                    initActivityColors();
                    initUI();
                    invalidateOptionsMenu();
                }
                break;
            case AppConstants.REQUEST_ADD_JUMP:
                if (resultCode == RESULT_OK && data!=null) {
                    int id = data.getIntExtra("elementId", -1);
                    if (id>-1) {
                        DBManager db = new DBManager(getApplicationContext());
                        try {
                            BJElement newElement = db.readElement(id);
                            // The chosen level is copied as a new jump button in the pending slot.
                            // Its idJump is set to the chosen level's id before that id is
                            // replaced by the new row's id. Its children and actions are emptied
                            // so the jump carries none of its own.
                            newElement.setIdParent(element.getId());
                            newElement.setDisplayOrder(elementInEditionPosition);
                            newElement.setType(AppConstants.TYPE_BUTTON_JUMP);
                            newElement.setFavourite(0);
                            newElement.setIdJump(newElement.getId());
                            newElement.setSubElements(new ArrayList<>());
                            newElement.setActions(new ArrayList<>());
                            newElement.setId(db.addElement(newElement));
                            element.getSubElements().add(newElement);
                            db.updateElement(element);
                        } catch (Exception e) {
                            Log.e(AppConstants.TAG, "Error add jump: "+e.getMessage());
                        } finally {
                            db.close();
                        }
                    }
                    initUI();
                }
                // The pending slot is cleared whatever the result.
                elementInEditionPosition = -1;
                break;
        }
    }

    /**
     * Gives each direct child of e a new row under e's id, and returns e itself with the
     * children's ids updated in place.
     */
    private BJElement updateIdParent(BJElement e) {
        BJElement child;
        DBManager db = new DBManager(this);
        try {
            for (BJElement element : e.getSubElements()) {
                child = element;
                // Each copied child is given id -1 and added as a new row; addElement copies its
                // own children and actions under the returned id, depth first. An exception
                // stops the remaining siblings at that level, and the copies already added stay
                // in place.
                child.setId(-1);
                child.setIdParent(e.getId());
                int id = db.addElement(child);
                child.setId(id);
            }
        } catch (Exception ex){
            Log.e(AppConstants.TAG, "Error duplicate element: "+ex.getMessage());
        } finally {
            db.close();
        }
        return e;
    }

    private void showCustomColorChooser() {
        try {
            // Preselects the palette entry that equals the level colour.
            ColorChooserDialog dialog = new ColorChooserDialog();
            TypedArray ta = getResources().obtainTypedArray(R.array.colors);
            for (int i = 0; i < ta.length(); i++) {
                int color = Color.parseColor(element.getBackgroundColor());
                // A colour missing from R.array.colors leaves selectedColorIndex as it was.
                if (color == ta.getColor(i, 0)) {
                    selectedColorIndex = i;
                    break;
                }
            }
            // The TypedArray is recycled once the search is done.
            ta.recycle();
            dialog.show(this, selectedColorIndex);
        }catch (Exception e) {
            Log.e(AppConstants.TAG, "Show custom solor chooser error: "+e.getMessage());
        }
    }

    private void changeFavoriteStatus() {
        element.setFavourite(element.getFavourite()==1 ? 0 : 1);

        DBManager db = new DBManager(this);
        try {
            if (element.getFavourite() == 1) {
                // A new favourite takes the next free favourites position.
                int favoriteOrderPosition = db.getNextFavoritePosition();
                element.setFavoriteDisplayOrder(favoriteOrderPosition);
            }else {
                // Unmarking calls updateFavoritesPosition while the element still holds its old
                // position, then sets the position to 0.
                db.updateFavoritesPosition(element);
                element.setFavoriteDisplayOrder(0);
            }
            // A failure here is only logged. The toggled flag stays in memory, so the menu icon
            // still changes.
            db.updateElement(element);

        } catch (Exception e) {
            Log.e(AppConstants.TAG, "Editing favorite error: "+e.getMessage());
        } finally {
            db.close();
        }
    }

    /**
     * position -1 toggles this level and any other value a grid cell. Only a cell change rebuilds
     * the grid; the level's menu title follows in onPrepareOptionsMenu.
     */
    private void changeElementVisibility(int position) {
        BJElement el;
        if (position>-1)
            el = elementsList.get(position);
        else
            el = element;
        el.setVisible(el.getVisible()==1 ? 0 : 1);

        DBManager db = new DBManager(this);
        try {
            db.updateElement(el);
        } catch (Exception e) {
            Log.e(AppConstants.TAG, "Editing visibility error: "+e.getMessage());
        } finally {
            db.close();
        }
        if (position>-1) resetAdapter();
    }

    private void showSelectRowsOrColumns(final boolean isRow) {
        // The picker starts at the current count and is limited to 1 through 8. Each change is
        // kept in value until OK is pressed.
        value = (isRow ? element.getNumRows() : element.getNumColumns());
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title((isRow ? getString(R.string.select_rows) : getString(R.string.select_columns)))
                .customView(R.layout.dialog_select_rows, true)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // OK writes the count to columns or rows. A failed save returns before
                        // initUI, so the grid keeps its old shape while the new count stays in
                        // memory.
                        if (!isRow)
                            element.setNumColumns(value);
                        else
                            element.setNumRows(value);

                        DBManager db = new DBManager(getApplicationContext());
                        try {
                            db.updateElement(element);
                        } catch (Exception e) {
                            return;
                        } finally {
                            db.close();
                        }

                        initUI();
                    }
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .build();
        NumberPicker np = (NumberPicker)dialog.findViewById(R.id.numberPicker1);
        np.setMaxValue(8);
        np.setMinValue(1);
        np.setValue(value);
        np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener(){

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal){
                value=newVal;
            }
        });
        dialog.show();
    }

    /**
     * Stores the colour as six hex digits without alpha, so 0xFF3F51B5 becomes "#3F51B5", and also
     * uses it as the icon tint. A failed save returns before the header, icon and add button are
     * redrawn.
     */
    @Override
    public void onColorSelection(int index, int color, int darker) {
        selectedColorIndex=index;

        element.setBackgroundColor(String.format("#%06X", (0xFFFFFF & color)));
        element.setColorFilter(color);

        DBManager db = new DBManager(getApplicationContext());
        try {
            db.updateElement(element);
        } catch (Exception e) {
            return;
        } finally {
            db.close();
        }

        updateStatusColor(color);
        initImage();
        setAddButtonColor(color);
    }

    public void addElement(int type) {
        switch (type) {
            // Actions and levels open their editor with this level as parent, the pending slot and
            // the level colour. The slot is cleared right after, because the extras already carry
            // it.
            case AppConstants.CONTEXT_ADD_ACTION:
                Intent intentButton = new Intent(LevelDetailActivity.this, ButtonDetailActivity.class);
                intentButton.putExtra("idParent", element.getId());
                intentButton.putExtra("position", elementInEditionPosition);
                intentButton.putExtra("color", element.getBackgroundColor());
                startActivityForResult(intentButton, AppConstants.REQUEST_ADD_ELEMENT);
                elementInEditionPosition = -1;
                break;
            case AppConstants.CONTEXT_ADD_LEVEL:
                Intent intent = new Intent(LevelDetailActivity.this, LevelDetailActivity.class);
                intent.putExtra("idParent", element.getId());
                intent.putExtra("position", elementInEditionPosition);
                intent.putExtra("color", element.getBackgroundColor());
                startActivityForResult(intent, AppConstants.REQUEST_ADD_ELEMENT);
                elementInEditionPosition = -1;
                break;
            // A jump keeps the pending slot, since the REQUEST_ADD_JUMP result places the new jump
            // there.
            case AppConstants.CONTEXT_ADD_JUMP:
                Intent i = new Intent(LevelDetailActivity.this, SearchActivity.class);
                i.putExtra("levels", true);
                startActivityForResult(i, AppConstants.REQUEST_ADD_JUMP);
                break;
            default:
                // Any other value, including -1 from a cancelled chooser, only clears the pending
                // slot.
                elementInEditionPosition = -1;
                break;
        }
    }

    /**
     * Copies src to dst through a 1 KB buffer. The loop stops when read returns -1 at end of file.
     */
    public void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Maps an element id to its image file path. initImage fills it and both loader tasks read it.
     */
    private SparseArray<String> hshPaths = new SparseArray<>();
    /**
     * Built together with the activity, so its thread starts before onCreate runs.
     */
    private LevelDetailActivity.ImageLoaderQueue imgLoader = new LevelDetailActivity.ImageLoaderQueue();

    /**
     * A background thread started when the activity is constructed. It blocks on the queue until
     * BitmapWorkerTask adds an icon view whose bitmap was not cached. After a 100 ms pause it
     * starts an ImageLoader on the UI thread for that view. It ends when onDestroy interrupts it.
     */
    private class ImageLoaderQueue implements Runnable {
        private LinkedBlockingQueue<View> q = new LinkedBlockingQueue<>();
        private Thread t;

        public ImageLoaderQueue() {
            t = new Thread(this);
            t.start();
        }

        public void run() {
            while (true) {
                try {
                    // take blocks until a view is queued. The element id is read from the view
                    // before the pause.
                    final ImageView v = (ImageView) q.take();
                    final int id = v.getId();

                    Thread.sleep(100);

                    // The loader is started on the UI thread, because an AsyncTask has to be
                    // executed from the main thread.
                    if (v != null)
                        runOnUiThread(new Runnable() {
                            public void run() {
                                LevelDetailActivity.ImageLoader l = new LevelDetailActivity.ImageLoader();
                                l.execute(v, id);
                            }
                        });
                } catch (InterruptedException e) {
                    // An interrupt from onDestroy ends the thread here. Any other failure is
                    // printed and the loop goes on.
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public LinkedBlockingQueue<View> getQueue() {
            return q;
        }
    }

    /**
     * Reads a picture that missed the cache off the UI thread and stores it in the application
     * cache.
     */
    private class ImageLoader extends AsyncTask<Object, String, Bitmap> {

        private Bitmap bitmap = null;
        private ImageView view;
        private int elementId;

        public ImageLoader() {
        }

        @Override
        protected Bitmap doInBackground(Object... parameters) {
            view = (ImageView) parameters[0];
            elementId = (int) parameters[1];
            // Checks the cache again, since another load may have filled it, then reads the file
            // through BitmapUtils with 200 by 200 and caches the result.
            bitmap = BJApplication.getInstance().getBitmapFromCache(hshPaths.get(elementId));
            if (bitmap == null) {
                try {
                    bitmap = BitmapUtils.readBitmap(hshPaths.get(elementId), 200, 200);
                } catch (Exception e) {
                    Log.e(AppConstants.TAG, "Error getting bitmap", e);
                }
                if (bitmap != null)
                    BJApplication.getInstance().addBitmapToCache(hshPaths.get(elementId), bitmap);
                else
                    Log.e(AppConstants.TAG, "No se ha podido cargar la imagen: " + hshPaths.get(elementId));
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(final Bitmap bitmap) {
            // The bitmap is drawn only if the view still carries the element id it was queued
            // with.
            if (view.getId() == elementId && bitmap != null) {
                if (view != null && !this.isCancelled())
                    view.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * First step for an icon picture. On a cache hit the bitmap is drawn at once; on a miss the
     * view goes to the loader queue and this task draws nothing.
     */
    class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {

        private Bitmap bitmap = null;
        private ImageView view;
        private int elementId;

        @Override
        protected Bitmap doInBackground(Object... params) {
            view = (ImageView) params[0];
            elementId = (int) params[1];
            try {
                bitmap = BJApplication.getInstance().getBitmapFromCache(hshPaths.get(elementId));
                if (bitmap == null)
                    imgLoader.getQueue().add(view);
                else
                    BJApplication.getInstance().addBitmapToCache(hshPaths.get(elementId), bitmap);
            }catch (OutOfMemoryError e) {}
            return bitmap;
        }

        @Override
        protected void onPostExecute(final Bitmap bitmap) {
            if (view.getId() == elementId && bitmap != null) {
                if (view != null && !this.isCancelled())
                    view.setImageBitmap(bitmap);
            }
        }
    }

}
