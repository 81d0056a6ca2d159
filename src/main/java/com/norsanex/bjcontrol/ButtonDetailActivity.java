/*
 * Edits one button element and its ordered list of actions. The element is loaded by id, or built
 * from the parent, position and type in the launching intent and inserted at once, and most edits
 * write the whole element back through DBManager. Image, color, favourite and visibility changes
 * are saved as they happen. The title is saved on focus loss or on back, and an element left
 * without title, image or actions is deleted on back. New actions start in result-returning popup
 * activities and continue in one of four dialog builders (wait, remote, enabler, switch), which
 * share the value fields, the long-press flags and actionInEditionPosition. A BjBLE link opened in
 * onResume and closed in onPause serves the action demo and infrared recording, and file images
 * load through the cache, a blocking queue thread and AsyncTasks keyed by element id.
 */
package com.norsanex.bjcontrol;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.norsanex.bjble.BjBLE;
import com.norsanex.bjcontrol.adapters.ActionsAdapter;
import com.norsanex.bjcontrol.constants.AppConstants;
import com.norsanex.bjcontrol.controls.ColorChooserDialog;
import com.norsanex.bjcontrol.database.DBManager;
import com.norsanex.bjcontrol.model.BJAction;
import com.norsanex.bjcontrol.model.BJElement;
import com.norsanex.bjcontrol.utils.BitmapUtils;
import com.norsanex.bjcontrol.utils.PreferenceUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Implements ColorChooserDialog.Callback so showCustomColorChooser can hand this activity to the
 * dialog, which reports the chosen color back through onColorSelection.
 */
public class ButtonDetailActivity extends AppCompatActivity implements ColorChooserDialog.Callback {

    private LinearLayout viewButtonIcon;
    private LinearLayout viewButtonEmpty;
    private ImageView imgButtonIcon;
    private EditText edtButton;
    private ImageButton btnAddAction;
    private ListView listActions;
    /**
     * After initAdapter this is the very list held by element.getActions(), sorted in place, so
     * appending to element.getActions() and calling initAdapter is how new actions reach the list
     * view; positions from the list view index into it.
     */
    private ArrayList<BJAction> actionsList;
    private Uri cameraUri;
    private ActionsAdapter mAdapter;
    /**
     * Static, so it outlives the activity: showCustomColorChooser overwrites it only when the
     * current background is found in R.array.colors, otherwise the dialog gets whatever index was
     * stored last, -1 at first.
     */
    private static int selectedColorIndex = -1;
    /**
     * Display order of the action slot being added or edited, or -1 when none is. The list's item
     * click is ignored while it is not -1, the add button sets it to the next free order, and the
     * dialogs set it back to -1 when they close or are cancelled.
     */
    private int actionInEditionPosition = -1;

    /**
     * The button being edited; once onCreate has read or inserted it, its id is the parent id for
     * every action created on this screen.
     */
    protected BJElement element = null;

    /**
     * True only after the receiver has seen STATE_CONNECTED; each connection attempt clears it.
     * The demo menu entry and the remote dialog check it before they use BjBLE.
     */
    private Boolean isBleReady = false;
    /**
     * Registered in onResume and unregistered in onPause for BjBLE.BLE_STATUS_CHANGED_ACTION; the
     * connection state arrives in the "state" int extra using BluetoothProfile constants, and a
     * missing extra reads as disconnected.
     */
    private BroadcastReceiver bleStatusChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            int status = intent.getIntExtra("state", BluetoothProfile.STATE_DISCONNECTED);

            // States not listed here, such as STATE_CONNECTING, leave isBleReady as it was.
            switch (status) {

                case BluetoothProfile.STATE_DISCONNECTED:

                    isBleReady = false;

                    // Each reported drop is followed at once by a new connection attempt, as long
                    // as the receiver is registered.
                    connectToBle();
                    break;

                case BluetoothProfile.STATE_CONNECTED:

                    isBleReady = true;

                    break;

                case BluetoothProfile.STATE_DISCONNECTING:

                    isBleReady = false;

                    break;
            }
        }
    };

    /**
     * Decides which element to edit before any view work: an id above 0 from the intent, or from
     * the saved state after recreation, is loaded; otherwise a new element is built from idParent,
     * position and type and inserted at once so it has a database id. Every failure leaves through
     * onBackPressed and returns before the views are bound.
     */
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_button_detail);

        int idElement = getIntent().getIntExtra("idElement", -1);

        // After recreation the intent still lacks idElement for a button created here, so the id
        // saved in onSaveInstanceState is used; without it a second element would be inserted each
        // time the activity is recreated.
        if (idElement == -1 && savedInstanceState != null) {
            idElement = savedInstanceState.getInt("elementId");
        }

        // Ids of 0 or less, including the -1 default, mean a new element.
        if (idElement > 0) {
            DBManager db = new DBManager(this);
            try {
                element = db.readElement(idElement);
                // A null read closes the screen instead of editing nothing.
                if (element == null) {
                    onBackPressed();
                    return;
                }
            } catch (Exception e) {
                Log.e(AppConstants.TAG, "Error edit button: " + e.getMessage());
                onBackPressed();
                return;
            } finally {
                db.close();
            }
        } else {
            int idParent = getIntent().getIntExtra("idParent", -1);
            int position = getIntent().getIntExtra("position", -1);
            int type = getIntent().getIntExtra("type", AppConstants.TYPE_BUTTON);

            // Both parent and slot are needed to place the new element; either left at its -1
            // default closes the screen.
            if (idParent < 0 || position < 0) {
                onBackPressed();
                return;
            }

            element = new BJElement();
            element.setIdParent(idParent);
            element.setDisplayOrder(position);
            // New elements start visible; a color extra that is present and not empty replaces
            // whatever background the new BJElement starts with.
            element.setVisible(1);
            element.setType(type);

            String colorElement = getIntent().getStringExtra("color");

            if (colorElement != null && !colorElement.isEmpty()) {
                element.setBackgroundColor(colorElement);
            }
            DBManager db = new DBManager(this);

            try {
                // Inserted before any editing so that actions added later have a parent id; a
                // result of -1 is treated as a failed insert.
                int id = db.addElement(element);

                if (id == -1) {
                    onBackPressed();
                    return;
                }
                element.setId(id);
            } catch (Exception e) {
                Log.e(AppConstants.TAG, "Error edit button: " + e.getMessage());
                onBackPressed();
                return;
            } finally {
                db.close();
            }
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The order matters: initComponents binds the views that initListeners, initUI and
        // initActivityColors all use.
        initComponents();
        initListeners();
        initUI();

        initActivityColors();
    }

    /**
     * Only the element id is kept; onCreate reloads everything else from the database.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt("elementId", element.getId());
    }

    private void initActivityColors() {
        // Color.parseColor throws on a string it cannot read, so the stored background must be a
        // color string such as the #RRGGBB form that onColorSelection writes.
        int color = Color.parseColor(element.getBackgroundColor());
        updateStatusColor(color);

        setAddButtonColor(Color.parseColor(element.getBackgroundColor()));

        // The add button shows only for an element with a database id; INVISIBLE rather than GONE
        // keeps its layout space.
        btnAddAction.setVisibility(element.getId() == -1 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Finishes with RESULT_OK, then decides what happens to the element: if it has a stored title,
     * typed text, an image path or at least one action, the typed title is saved; otherwise the
     * element is deleted, so a button opened as new and left empty does not remain in the
     * database.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        super.onBackPressed();

        if (element != null && (element.getTitle() != null && !element.getTitle().isEmpty() || !edtButton.getText().toString().isEmpty()
                || element.getImagePath() != null && !element.getImagePath().isEmpty()
                || element.getActions() != null && element.getActions().size() != 0)) {
            updateTitle();
        } else {
            DBManager db = new DBManager(this);

            try {
                db.deleteElement(element);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.close();
            }
        }
    }

    /**
     * Recolors the action bar, from Lollipop on the status bar with a darker shade and the
     * navigation bar with the color itself, and then tints the title field's background. Any
     * exception is only logged, so a bad color does not stop the screen.
     */
    private void updateStatusColor(int color) {
        try {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setStatusBarColor and
                // setNavigationBarColor to take effect.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                // The status bar takes the color with its HSV value cut to 80 percent while hue
                // and saturation stay, so a color at value 1.0 is drawn at 0.8.
                int newColor = color;
                float[] hsv = new float[3];
                Color.colorToHSV(newColor, hsv);
                hsv[2] *= 0.8f;
                newColor = Color.HSVToColor(hsv);
                window.setStatusBarColor(newColor);
                window.setNavigationBarColor(color);
            }

            Drawable drawable = getResources().getDrawable(R.drawable.bg_textview);

            // A color of 0 falls back to R.color.bar_primary rather than tinting the field with a
            // fully transparent value.
            int i = color == 0 ? getResources().getColor(R.color.bar_primary) : color;

            // mutate() gives this drawable its own state, so the tint does not reach other users
            // of R.drawable.bg_textview.
            drawable.mutate().setColorFilter(i, PorterDuff.Mode.MULTIPLY);
            findViewById(R.id.edtButton).setBackgroundDrawable(drawable);
        } catch (Exception e) {
            Log.e(AppConstants.TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * Inflates the edit menu and sets the favourite star from the stored flag: 0 shows the off
     * icon, any other value the on icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_button, menu);

        menu.findItem(R.id.action_button_favorite).setIcon(getResources().getDrawable (element.getFavourite() == 0 ? R.drawable.ic_action_favorite_off : R.drawable.ic_action_favorite_on));

        invalidateOptionsMenu();

        return true;
    }

    /**
     * Picks the show/hide entry by position, so it must stay the fourth item of
     * R.menu.menu_edit_button; its title follows whether visible is 1.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.getItem(3).setTitle(getString(element.getVisible() == 1 ? R.string.menu_action_hide_button : R.string.menu_action_show_button));

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Dispatches the menu: Up goes back like the back key, and the other entries load a copy,
     * toggle visibility, delete, recolor or toggle the favourite flag.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                setResult(RESULT_OK);
                onBackPressed();
                return true;
            case R.id.action_load_button:
                // SearchActivity is asked for buttons only; the choice comes back as
                // SEARCH_BUTTON_REQUEST_CODE, where the chosen element is copied into this one.
                Intent i = new Intent(this, SearchActivity.class);
                i.putExtra("buttons", true);
                startActivityForResult(i, SEARCH_BUTTON_REQUEST_CODE);
                return true;
            case R.id.action_show_button:
                changeElementVisibility();
                return true;
            case R.id.action_remove_button:
                attemptDeleteElement();
                return true;
            case R.id.action_button_palette:
                showCustomColorChooser();
                return true;
            case R.id.action_button_favorite:
                changeFavoriteStatus();
                // The icon is swapped here from the new flag because toggling the favourite does
                // not rebuild the menu.
                item.setIcon(getResources().getDrawable (element.getFavourite() == 0 ? R.drawable.ic_action_favorite_off : R.drawable.ic_action_favorite_on));
                return true;
            default:
                super.onOptionsItemSelected(item);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the action list and the icon and fills the title field only when a title is stored,
     * so with an empty title the field keeps the text it had. Errors are logged and the rest of
     * the screen stays as it is.
     */
    private void initUI() {
        try {
            initAdapter();

            initImage();

            if (element.getTitle() != null && !element.getTitle().isEmpty()) {
                edtButton.setText(element.getTitle());
            }
        } catch (Exception e) {
            Log.e(AppConstants.TAG, "InitGUI cells error: " + e.getMessage());
        }
    }

    /**
     * The image path holds either a decimal index into BJApplication.resourceImages, drawn as a
     * tinted bundled icon, or a file path, shown from the bitmap cache or loaded in the
     * background; an empty or null path shows the plus icon. For example a path of "3" draws
     * resourceImages[3].
     */
    private void initImage() {
        if (element.getImagePath() != null && !element.getImagePath().isEmpty()) {
            try {
                int resourcePosition = Integer.parseInt(element.getImagePath());
                int colorFilter = element.getColorFilter();

                Drawable drawable = getResources().getDrawable(BJApplication.resourceImages[resourcePosition]);

                // A stored filter of 0 means none was chosen, so the default filter color is used.
                if (colorFilter == 0) {
                    colorFilter = getResources().getColor(R.color.color_filter_default);
                }

                drawable.mutate().setColorFilter(colorFilter, PorterDuff.Mode.MULTIPLY);

                imgButtonIcon.setImageDrawable(drawable);
            } catch (NumberFormatException e) {
                Bitmap bitmap = BJApplication.getInstance().getBitmapFromCache(element.getImagePath());

                hshPaths.put(element.getId(), element.getImagePath());

                if (imgButtonIcon != null) {
                    // The ImageView's id is replaced with the element id; both loaders compare
                    // view.getId() with the id they were started for before setting a bitmap, so a
                    // view now showing another element is left alone.
                    imgButtonIcon.setId(element.getId());

                    if (bitmap != null) {
                        imgButtonIcon.setImageBitmap(bitmap);
                    } else {
                        new ButtonDetailActivity.BitmapWorkerTask().execute(imgButtonIcon, element.getId());
                    }
                }
            }
        } else {
            imgButtonIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_plus));
        }
    }

    /**
     * Sorts the element's own action list in place by BJAction's natural order and shows it, or
     * the empty view when there are no actions.
     */
    private void initAdapter() {
        if (actionsList == null) {
            actionsList = new ArrayList<BJAction>();
        }

        // From here actionsList is the list object held by the element, not a copy of it.
        actionsList = element.getActions();
        Collections.sort(actionsList);

        mAdapter = new ActionsAdapter(this, R.layout.item_action, actionsList, true);

        listActions.setAdapter(mAdapter);

        viewButtonEmpty.setVisibility(actionsList.size() == 0 ? View.VISIBLE : View.GONE);
        listActions.setVisibility(actionsList.size() == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * Registers the status receiver and starts a BLE connection each time the screen comes to the
     * front.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Must stay paired with the unregister in onPause, since unregisterReceiver throws for a
        // receiver that is not registered.
        registerReceiver(bleStatusChangedReceiver, new IntentFilter(BjBLE.BLE_STATUS_CHANGED_ACTION));

        connectToBle();
    }

    /**
     * Walks the BjBLE setup in order (support, init, adapter enabled, then connect to the MAC
     * address and firmware version from PreferenceUtil) and stops at the first step that returns
     * false. True only means the connect request went out; isBleReady becomes true later, when the
     * receiver sees STATE_CONNECTED.
     */
    private Boolean connectToBle() {

        isBleReady = false;

        if (BjBLE.INSTANCE.IsBleSupported(this) == false) {

            return false;
        }

        if (BjBLE.INSTANCE.Init(this, null) == false) {

            return false;
        }

        if (BjBLE.INSTANCE.IsBleEnabled() == false) {

            return false;
        }

        if (BjBLE.INSTANCE.Connect(PreferenceUtil.getBjcbleMac(), PreferenceUtil.getFwVersion()) == false) {

            return false;
        }

        return true;
    }

    /**
     * Mirrors onResume: the receiver is removed and the BLE link closed whenever the screen leaves
     * the front.
     */
    @Override
    protected void onPause() {

        super.onPause();

        unregisterReceiver(bleStatusChangedReceiver);

        // Close is only called when BLE is supported, matching connectToBle, which returns before
        // Init otherwise.
        if (BjBLE.INSTANCE.IsBleSupported(this)) {

            BjBLE.INSTANCE.Close();
        }
    }

    /**
     * Interrupting the loader thread makes its blocking take() or its sleep throw
     * InterruptedException, which ends its loop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        imgLoader.t.interrupt();
    }

    /**
     * Binds the main views and, from Lollipop on, gives the add button a circular outline the size
     * of R.dimen.fab_size so its elevation shadow is round.
     */
    private void initComponents() {
        viewButtonIcon = (LinearLayout) findViewById(R.id.viewButtonIcon);
        viewButtonEmpty = (LinearLayout) findViewById(R.id.viewButtonEmpty);
        imgButtonIcon = (ImageView) findViewById(R.id.imgButtonIcon);
        edtButton = (EditText) findViewById(R.id.edtButton);
        btnAddAction = (ImageButton) findViewById(R.id.btnAddAction);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            ViewOutlineProvider viewOutlineProvider = new ViewOutlineProvider() {

                @Override
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                public void getOutline(View view, Outline outline) {
                    int size = getResources().getDimensionPixelSize(R.dimen.fab_size);
                    outline.setOval(0, 0, size, size);
                }
            };

            btnAddAction.setOutlineProvider(viewOutlineProvider);
        }

        btnAddAction.setVisibility(View.VISIBLE);
        listActions = (ListView) findViewById(R.id.viewActions);
    }

    /**
     * Wires the action list, the add button, the icon area and the title field; relies on
     * initComponents having bound them.
     */
    private void initListeners() {
        // A tap opens an action's menu only while no add or edit is in progress.
        listActions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View v, final int position, long id) {
                try {
                    if (actionInEditionPosition == -1) {
                        showItemMenuContext(v, position);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        btnAddAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picks the next display order as one more than the highest existing order, 0 for
                // an empty list: orders 0, 1 and 4 give 5.
                actionInEditionPosition = 0;

                for (BJAction e : actionsList) {
                    if (e.getDisplayOrder() >= actionInEditionPosition) {
                        actionInEditionPosition = e.getDisplayOrder() + 1;
                    }
                }

                // PopupButtonActivity returns the chosen action kind under "context_action";
                // onActivityResult hands it to addAction.
                Intent intent = new Intent(ButtonDetailActivity.this, PopupButtonActivity.class);
                intent.putExtra("color", element.getBackgroundColor());
                startActivityForResult(intent, CREATE_CONTEXT_ACTIONS_REQUEST_CODE);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
        });

        viewButtonIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseInputMethod();
            }
        });

        // Leaving the title field saves the title, so no separate save button is needed.
        edtButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    updateTitle();
                }
            }
        });

        edtButton.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done clears focus, which fires the focus listener above and saves the title,
                // then parks focus on the add button; returning false lets the default Done
                // handling run as well.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    edtButton.clearFocus();
                    btnAddAction.requestFocus();
                }
                return false;
            }
        });
    }

    /**
     * Offers the image sources from R.array.image_input_methods; with no current image the last
     * entry is dropped, so the removal choice must stay last in that array. Index 0 opens the
     * bundled icon gallery, 1 the system picker, and any later index removes the image.
     */
    private void chooseInputMethod() {
        CharSequence[] menuOptions = getResources().getStringArray(R.array.image_input_methods);
        String img = element.getImagePath();

        if (img == null || img.isEmpty()) {
            menuOptions = Arrays.copyOfRange (menuOptions, 0, menuOptions.length - 1);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.image_choose_input_method));
        builder.setItems(menuOptions, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    showBJControlIcons();
                } else if (item == 1) {
                    showGallery();
                } else {
                    removeImageSelected();
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showGallery() {
        cameraUri = null;
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        // The picked image comes back as CHOOSE_IMAGE_REQUEST_CODE, where it is copied into the
        // app's own images folder.
        startActivityForResult(photoPickerIntent, CHOOSE_IMAGE_REQUEST_CODE);
    }

    /**
     * Opens the bundled icon gallery with the tint and current icon to preselect; the pick returns
     * as CHOOSE_BJCONTROL_REQUEST_CODE.
     */
    private void showBJControlIcons () {
        Intent galleryIntent = new Intent(this, GalleryActivity.class);
        // The gallery previews icons with the element's stored filter, or with its background
        // color while no filter is stored.
        galleryIntent.putExtra("colorFilter", element.getColorFilter() != 0 ? element.getColorFilter() : Color.parseColor(element.getBackgroundColor()));

        // The current icon index lets the gallery mark it; a file path or an empty path fails to
        // parse and -1 is sent.
        int imagePosition = -1;
        try {
            imagePosition = Integer.parseInt(element.getImagePath());
        } catch (Exception e) {

        }

        galleryIntent.putExtra("imagePosition", imagePosition);
        startActivityForResult(galleryIntent, CHOOSE_BJCONTROL_REQUEST_CODE);
    }

    /**
     * Deletes the file behind the image path, ignoring any failure, then clears the image name and
     * filter, saves the element and redraws the icon.
     */
    private void removeImageSelected() {

        try {
            File file = new File(element.getImagePath());
            file.delete();
        } catch (Exception e) {

        }

        try {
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
        } catch (Exception e) {

        }
    }

    /**
     * Copies the typed text into the element and saves the whole element; a failed write is only
     * logged and the element in memory keeps the new title.
     */
    private void updateTitle() {
        element.setTitle(edtButton.getText().toString());

        DBManager db = new DBManager(this);
        try {
            db.updateElement(element);
        } catch (Exception e) {
            Log.e(AppConstants.TAG, "Title update error: " + e.getMessage());
        } finally {
            db.close();
        }
    }

    /**
     * Tints a mutated R.drawable.ripple with MULTIPLY so other users of that drawable keep their
     * color; 0 falls back to R.color.bar_primary.
     */
    private void setAddButtonColor(int colorFilter) {
        Drawable drawable = getResources().getDrawable(R.drawable.ripple);
        int i = colorFilter == 0 ? getResources().getColor(R.color.bar_primary) : colorFilter;

        drawable.mutate().setColorFilter(i, PorterDuff.Mode.MULTIPLY);
        btnAddAction.setBackgroundDrawable(drawable);
    }

    /**
     * Handles a tap on the action at the given list position. A row whose id is 0 or less has no
     * database row, so it opens PopupLevelActivity to pick what to create in that slot; a saved
     * action gets a popup with edit, delete and a device demo.
     */
    public void showItemMenuContext(View view, final int position) {

        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflater = popup.getMenuInflater();

        BJAction el = actionsList.get(position);

        if (el.getId() <= 0) {
            // The tapped position becomes the slot that the result of PopupLevelActivity fills.
            actionInEditionPosition = position;
            Intent intent = new Intent(this, PopupLevelActivity.class);
            intent.putExtra("color", element.getBackgroundColor());
            startActivityForResult(intent, CREATE_CONTEXT_ACTIONS_REQUEST_CODE);
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        } else {
            inflater.inflate(R.menu.menu_context_action, popup.getMenu());

            if (el.getType() == AppConstants.TYPE_ACTION_WAIT) {
                // Wait actions get no demo entry.
                popup.getMenu().findItem(R.id.action_context_demo).setVisible(false);
            }

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    switch (item.getItemId()) {
                        case R.id.action_context_edit:

                            final BJAction editAction = actionsList.get(position);

                            switch (editAction.getType()) {
                                case AppConstants.TYPE_ACTION_WAIT:
                                    // The shared valueTimer is seeded with the stored time in
                                    // milliseconds, so the wait dialog's buttons start from it.
                                    valueTimer = editAction.getExecution_time();
                                    showDialogWait(editAction);
                                    break;
                                case AppConstants.TYPE_ACTION_REMOTE:
                                    showDialogRemote(editAction);
                                    break;
                                case AppConstants.TYPE_ACTION_ENABLER:
                                    showDialogEnabler(editAction);
                                    break;
                                case AppConstants.TYPE_ACTION_SWITCH:
                                    showDialogSwitch(editAction);
                                    break;
                            }

                            break;
                        case R.id.action_context_delete:
                            attemptDeleteAction(position);
                            break;
                        case R.id.action_context_demo:
                            // The demo needs a live BLE link; without one a snackbar says so
                            // instead.
                            if (isBleReady) {

                                final BJAction demoAction = actionsList.get(position);

                                // Play then Stop run on an AsyncTask worker, so the UI thread does
                                // not wait for them.
                                new AsyncTask<BJAction, Void, Void>() {

                                    @Override
                                    protected Void doInBackground(BJAction... params) {
                                        BJAction action = params[0];
                                        action.Play();
                                        action.Stop();
                                        return null;
                                    }
                                }.execute(demoAction);
                            } else {

                                Snackbar.make(findViewById(R.id.viewButtonEdit), R.string.ble_test_disconnected, Snackbar.LENGTH_LONG)
                                        .show();
                            }
                            break;
                    }
                    return false;
                }
            });

            try {
                // PopupMenu does not show item icons on its own; this reaches its private mPopup
                // helper by reflection and calls setForceShowIcon(true) on it. If that field or
                // method is not found, the exception is printed and the menu shows without icons.
                Field[] fields = popup.getClass().getDeclaredFields();

                for (Field field : fields) {
                    if ("mPopup".equals(field.getName())) {
                        field.setAccessible(true);

                        Object menuPopupHelper = field.get(popup);
                        Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                        Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                        setForceIcons.invoke(menuPopupHelper, true);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            popup.show();
        }
    }

    /**
     * After the user confirms, deletes the action at position and moves every action whose display
     * order is above position down by one, then reloads the element so the list matches the
     * database. Orders 0, 1, 2, 3 with position 1 removed become 0, 1, 2. This treats the list
     * position as the removed order, which holds while orders run from 0 without gaps.
     */
    private void attemptDeleteAction(final int position) {

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.delete_action_dialog_title))
                .setMessage(getString(R.string.delete_action_dialog_message))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        DBManager db = new DBManager(getApplicationContext());

                        try {
                            if (db.deleteAction(actionsList.get(position))) {

                                for (BJAction action : actionsList) {
                                    if (action.getDisplayOrder() > position) {
                                        action.setDisplayOrder(action.getDisplayOrder() - 1);
                                        db.updateAction(action);
                                    }
                                }

                                element = db.readElement(element.getId());
                                actionsList = element.getActions();
                            }
                        } catch (Exception e) {
                            Log.e(AppConstants.TAG, "Delete element error: " + e.getMessage());
                        } finally {
                            db.close();
                        }
                        // Runs whether or not the delete succeeded, redrawing from whatever the
                        // element now holds.
                        initAdapter();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    /**
     * On confirmation deletes the element and finishes with RESULT_OK and a "deleted" extra for
     * the caller. finish() is used instead of onBackPressed, so the title save and empty-element
     * cleanup there do not run on a deleted element.
     */
    private void attemptDeleteElement() {

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.delete_button_dialog_title))
                .setMessage(getString(R.string.delete_button_dialog_message))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        DBManager db = new DBManager(getApplicationContext());

                        try {
                            if (db.deleteElement(element)) {
                                element = db.readElement(element.getId());
                            }
                        } catch (Exception e) {
                            Log.e(AppConstants.TAG, "Delete element error: " + e.getMessage());
                        } finally {
                            db.close();
                        }

                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("deleted", true);
                        setResult(RESULT_OK, resultIntent);

                        finish();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Request codes only need to differ from one another within this activity; onActivityResult
     * switches on them.
     */
    private final static int CHOOSE_IMAGE_REQUEST_CODE = 108;
    private final static int CHOOSE_BJCONTROL_REQUEST_CODE = 104;
    private static final int SEARCH_BUTTON_REQUEST_CODE = 106;
    private final static int CREATE_CONTEXT_ACTIONS_REQUEST_CODE = 103;

    /**
     * Routes each result by request code: icon and gallery results replace the stored image and
     * redraw it, a search result copies another element into this one, and an action-kind result
     * goes to addAction.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            case CREATE_CONTEXT_ACTIONS_REQUEST_CODE:
                break;
            case CHOOSE_BJCONTROL_REQUEST_CODE:
                // Needs an OK result with a real icon index; anything else leaves the current
                // image.
                if (resultCode == RESULT_OK && data != null && data.getIntExtra("imageId", -1) != -1) {

                    try {
                        // The previous image file, if the path named one, is removed first; any
                        // failure, such as a path that is an icon index, is ignored.
                        File file = new File(element.getImagePath());
                        file.delete();
                    } catch (Exception e) {

                    }

                    // The icon index is stored as a decimal string so initImage can parse it back.
                    // No imageId (Up with a photo) keeps the picture.
                    element.setImageName(data.getIntExtra("imageId", -1) != -1 ? data.getIntExtra("imageId", -1) + "" : "");
                    // The icon's tint comes back from the gallery; 0 makes initImage use the
                    // default filter.
                    element.setColorFilter(data.getIntExtra("colorFilter", 0));

                    DBManager db = new DBManager(getApplicationContext());

                    try {
                        db.updateElement(element);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        db.close();
                    }
                    initImage();
                }
                return;
            case CHOOSE_IMAGE_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    try {
                        // The picked image is decoded and re-encoded as JPEG at quality 100 into
                        // memory before anything is written.
                        Bitmap bitmap = BitmapUtils.decodeUri(data.getData());

                        //SAVE BITMAP
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

                        // Files go into the images folder under the app's external files
                        // directory, created when missing; the name carries the current time in
                        // milliseconds, so each saved image gets its own file.
                        String path = BJApplication.getInstance().getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + File.separator + AppConstants.IMAGES_FOLDER;
                        new File(path).mkdirs();

                        String fileName = "user_image" + Calendar.getInstance().getTimeInMillis() + ".jpg";

                        File f = new File(path + File.separator + fileName);

                        // createNewFile returns false when a file with that name already exists,
                        // and then nothing is written or changed.
                        if (f.createNewFile()) {

                            FileOutputStream fo = new FileOutputStream(f);
                            fo.write(bytes.toByteArray());
                            fo.close();

                            // The previous image file is deleted only after the new one has been
                            // written.
                            try {
                                File file = new File(element.getImagePath());
                                file.delete();
                            } catch (Exception e) {

                            }

                            element.setImageName(fileName);
                            // The filter is reset because initImage draws file images without one.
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
                        }
                    } catch (Exception e) {
                        Log.e(AppConstants.TAG, "Error save user image: " + e.getMessage());
                    }
                }
                return;
            case SEARCH_BUTTON_REQUEST_CODE:
                if (resultCode == RESULT_OK && data != null) {
                    // -1, including a missing extra, means nothing was picked.
                    int id = data.getIntExtra("elementId", -1);
                    if (id > -1) {

                        DBManager db = new DBManager(getApplicationContext());

                        try {
                            // Replaces this element's content with a copy of the chosen one: its
                            // current actions are deleted, then the chosen element is read and
                            // takes this element's id, parent and display order, so it fills this
                            // slot, with the copy suffix appended to its title.
                            for (BJAction action : element.getActions())
                                db.deleteAction(action);
                            element.setActions(new ArrayList<BJAction>());
                            BJElement newElement = db.readElement(id);
                            newElement.setTitle(newElement.getTitle() + getString(R.string.copy_text));
                            newElement.setId(element.getId());
                            newElement.setIdParent(element.getIdParent());
                            newElement.setDisplayOrder(element.getDisplayOrder());
                            // If this element was a favourite, the favourite order is adjusted
                            // while the element still holds its old favourite position; the copy
                            // then starts as not favourite.
                            if (element.getFavourite() == 1) db.updateFavoritesPosition(element);
                            newElement.setFavourite(0);

                            // updateIdParent inserts new rows for every sub-element and action of
                            // the copy under this id, so the chosen element's own rows are left as
                            // they were.
                            element = updateIdParent(newElement);

                            // parseInt only tests whether the path is a bundled-icon index. A file
                            // image, when there is one, falls into the catch and is copied under a
                            // new timestamped name, so the two elements never share one file that
                            // removeImageSelected would delete.
                            try {
                                Integer.parseInt(element.getImagePath());
                            } catch (NumberFormatException e) {
                                if (!TextUtils.isEmpty(element.getImageName())) {
                                    String path = BJApplication.getInstance().getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + File.separator + AppConstants.IMAGES_FOLDER;

                                    File oldImage = new File(element.getImagePath());

                                    String newPath = "user_image" + Calendar.getInstance().getTimeInMillis() + ".jpg";

                                    File f = new File(path + File.separator + newPath);

                                    copy(oldImage, f);

                                    element.setImageName(newPath);
                                }
                            }

                            // Runs after the image copy, so the new file name is the one written.
                            db.updateElementRecursive(element);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            db.close();
                        }
                    }
                    // Colors, list, icon, title and menu are all refreshed because any of them may
                    // differ in the copy; this also runs when no id came back.
                    initActivityColors();
                    initUI();

                    invalidateOptionsMenu();
                }
                return;
            default:
                return;
        }

        // Only CREATE_CONTEXT_ACTIONS_REQUEST_CODE breaks out of the switch instead of returning,
        // so only it reaches this call. A missing context_action extra gives -1, which addAction
        // handles as an unknown type; a cancel releases the slot.
        if (resultCode == RESULT_OK) {
            addAction(data.getIntExtra("context_action", -1), null);
        } else {
            actionInEditionPosition = -1;
        }
    }

    /**
     * Copies an element tree depth first: each sub-element and action gets id -1 and the parent's
     * id, is inserted, and takes the new id. Each level opens and closes its own DBManager; an
     * exception ends that level, is logged, and e is still returned, possibly only partly copied.
     */
    private BJElement updateIdParent(BJElement e) {

        DBManager db = new DBManager(this);

        try {
            for (BJElement child : e.getSubElements()) {

                child.setId(-1);
                child.setIdParent(e.getId());
                int id = db.addElement(child);
                // The child's new id must be set before recursing, because its own children take
                // it as their parent id.
                child.setId(id);

                updateIdParent(child);
            }
            for (BJAction a : e.getActions()) {
                a.setId(-1);
                a.setIdParent(e.getId());
                int id = db.addAction(a);
                a.setId(id);
            }
        } catch (Exception ex) {
            Log.e(AppConstants.TAG, "Error duplicate element: " + ex.getMessage());
        } finally {
            db.close();
        }
        return e;
    }

    /**
     * Finds the element's background in R.array.colors to preselect it, then shows the
     * ColorChooserDialog, which reports back through onColorSelection.
     */
    private void showCustomColorChooser() {
        try {
            ColorChooserDialog dialog;

            dialog = new ColorChooserDialog();

            TypedArray ta = getResources().obtainTypedArray(R.array.colors);
            for (int i = 0; i < ta.length(); i++) {
                if (Color.parseColor(element.getBackgroundColor()) == ta.getColor(i, 0)) {
                    selectedColorIndex = i;
                    break;
                }
            }
            // The TypedArray must be recycled once it has been read.
            ta.recycle();
            dialog.show(this, selectedColorIndex);

        } catch (Exception e) {
            Log.e(AppConstants.TAG, "Show custom solor chooser error: " + e.getMessage());
        }
    }

    /**
     * Toggles the favourite flag. Becoming a favourite takes the next free favourite order from
     * the database; leaving calls updateFavoritesPosition before the order is reset to 0, so it
     * still sees the old position. A failed write is logged with the flag in memory already
     * flipped.
     */
    private void changeFavoriteStatus() {
        element.setFavourite(element.getFavourite() != 1 ? 1 : 0);

        DBManager db = new DBManager(this);

        try {

            if (element.getFavourite() == 1) {
                int favoriteOrderPosition = db.getNextFavoritePosition();
                element.setFavoriteDisplayOrder(favoriteOrderPosition);
            } else {
                db.updateFavoritesPosition(element);
                element.setFavoriteDisplayOrder(0);
            }

            db.updateElement(element);
        } catch (Exception e) {
            Log.e(AppConstants.TAG, "Editing favorite error: " + e.getMessage());
        } finally {
            db.close();
        }
    }

    /**
     * Flips visible between 1 and 0 and saves; onPrepareOptionsMenu reads the same flag for the
     * menu title.
     */
    private void changeElementVisibility() {
        element.setVisible(element.getVisible() == 1 ? 0 : 1);

        DBManager db = new DBManager(this);

        try {
            db.updateElement(element);
        } catch (Exception e) {
            Log.e(AppConstants.TAG, "Editing visibility error: " + e.getMessage());
        } finally {
            db.close();
        }
    }

    /**
     * Stores the pick as the background color and as the icon filter, saves, then recolors the
     * bars, icon and add button.
     */
    @Override
    public void onColorSelection(int index, int color, int darker) {
        selectedColorIndex = index;
        // Masking drops the alpha byte before formatting, so 0xFF3F51B5 is stored as "#3F51B5".
        element.setBackgroundColor(String.format("#%06X", (0xFFFFFF & color)));
        element.setColorFilter(color);

        DBManager db = new DBManager(getApplicationContext());
        try {
            db.updateElement(element);
        } catch (Exception e) {
            // A failed save skips the recolor below; finally still closes the database before the
            // method returns.
            return;
        } finally {
            db.close();
        }
        updateStatusColor(color);
        initImage();

        setAddButtonColor(color);
    }

    /**
     * Opens the dialog for a new action of the given CONTEXT_ADD_* kind, with action as the entry
     * to edit or null for a new one. A button whose single action runs with EXECUTION_WHILE takes
     * no more actions, so the request is refused and the slot released; an unknown kind also
     * releases it.
     */
    public void addAction(int type, BJAction action) {
        if (element.getActions() != null &&  element.getActions().size() == 1 && element.getActions().get(0).getExecution() == AppConstants.EXECUTION_WHILE) {

            Snackbar snackbar = Snackbar
                    .make(listActions, R.string.error_no_more_actions_because_execution_while, Snackbar.LENGTH_LONG);

            snackbar.show();

            actionInEditionPosition = -1;
        } else {
            switch (type) {
                case AppConstants.CONTEXT_ADD_WAIT:
                    // New wait actions start from 0 ms.
                    valueTimer = 0;
                    showDialogWait(action);
                    break;
                case AppConstants.CONTEXT_ADD_REMOTE:
                    showDialogRemote(action);
                    break;
                case AppConstants.CONTEXT_ADD_ENABLER:
                    showDialogEnabler(action);
                    break;
                case AppConstants.CONTEXT_ADD_SWITCH:
                    showDialogSwitch(action);
                    break;
                default:
                    actionInEditionPosition = -1;
                    break;
            }
        }
    }

    /**
     * Wait time in milliseconds shared by the wait dialog's buttons, its long-press repeater and
     * its save path.
     */
    private int valueTimer;

    /**
     * Builds the wait-time dialog: OK inserts a new wait action at actionInEditionPosition, or
     * updates actionInEdition, with valueTimer as the time and its formatted text as the name,
     * then reloads the list. The plus and minus buttons step by 100 ms and long presses repeat
     * with acceleration.
     */
    private void showDialogWait(final BJAction actionInEdition) {
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(getString(R.string.dialog_timer_title))
                .customView(R.layout.dialog_select_timer, true)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {

                        try {

                            BJAction action = new BJAction();
                            DBManager db = new DBManager(ButtonDetailActivity.this);
                            try {
                                if (actionInEdition == null) {
                                    action.setDisplayOrder(actionInEditionPosition);
                                    action.setDateCreated(Calendar.getInstance().getTimeInMillis());
                                    action.setIdParent(element.getId());
                                    action.setType(AppConstants.TYPE_ACTION_WAIT);
                                    action.setName(getFormatTime(valueTimer));
                                    action.setExecution_time(valueTimer);

                                    int id = db.addAction(action);

                                    // Only a positive id counts as inserted; the action is then
                                    // appended to the element's list, which is actionsList, and
                                    // the adapter rebuilt.
                                    if (id > 0) {
                                        action.setId(id);
                                        element.getActions().add(action);
                                        initAdapter();
                                    }
                                } else {

                                    BJAction action1 = new BJAction(actionInEdition);
                                    action1.setExecution_time(valueTimer);
                                    action1.setName(getFormatTime(valueTimer));
                                    db.updateAction(action1);

                                    // After an update the list is reloaded from the database
                                    // rather than patched in memory.
                                    element.getActions().clear();
                                    element.setActions(db.readActionsByParent(element.getId()));
                                    initAdapter();
                                }
                            } catch (Exception e) {
                                Log.e(AppConstants.TAG, "Error insert/update action: " + e.getMessage());
                            } finally {
                                db.close();
                            }
                        } finally {
                            // The slot is released even if the database work throws.
                            actionInEditionPosition = -1;
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        actionInEditionPosition = -1;
                        dialog.dismiss();
                    }
                })
                .build();


        final LinearLayout viewDialogMinus = (LinearLayout) dialog.findViewById(R.id.viewDialogMinus);
        final LinearLayout viewDialogPlus = (LinearLayout) dialog.findViewById(R.id.viewDialogPlus);
        final TextView txtDialogTimer = (TextView) dialog.findViewById(R.id.txtTimerValue);

        // An edited action shows its stored time, a new one valueTimer.
        txtDialogTimer.setText(getFormatTime(actionInEdition != null ? actionInEdition.getExecution_time() : valueTimer));

        viewDialogMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Subtracts only while above 100 ms, so a positive time never reaches 0 or below:
                // 150 goes to 50 and then stays.
                if (valueTimer > 100) {
                    valueTimer = valueTimer - 100;
                    txtDialogTimer.setText(getFormatTime(valueTimer));
                }
            }
        });

        viewDialogPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                valueTimer = valueTimer + 100;
                txtDialogTimer.setText(getFormatTime(valueTimer));
            }
        });

        // The handler belongs to the UI thread, where the dialog is built, and the repeater
        // reposts itself to it every 100 ms.
        final Handler repeatUpdateHandler = new Handler();
        // Steps valueTimer by incrementCounter times 100 ms while a long press lasts.
        // updateCounter counts ticks; once it passes 9 the step becomes 1 s with the value cut to
        // whole seconds, and at 10 s or more it grows to 5 s. Holding plus from 2300 adds 100
        // eight times to 3100, then the ninth tick rounds to 3000 and adds 1000, giving 4000; it
        // goes on by 1000 to 10000, then by 5000.
        Runnable RptUpdater = new Runnable() {
            public void run() {

                updateCounter = updateCounter + 1;

                if (updateCounter > 9 && valueTimer < 10000) {
                    incrementCounter = 10;
                    valueTimer = valueTimer/1000;
                    valueTimer *= 1000;
                } else if (updateCounter > 9) {
                    if (incrementCounter == 10) {
                        incrementCounter = 50;
                    } else if (incrementCounter < 10) {
                        incrementCounter = 10;
                        valueTimer = valueTimer/1000;
                        valueTimer *= 1000;
                    }
                }

                if (mAutoIncrement) {
                    // Increments continue until the value passes 540000 ms plus one step; it is
                    // then set to 540000, nine minutes, and the runnable stops reposting itself.
                    if (valueTimer <= 540000 + incrementCounter * 100) {
                        valueTimer = valueTimer + incrementCounter * 100;
                        txtDialogTimer.setText(getFormatTime(valueTimer));
                        repeatUpdateHandler.postDelayed(this, 100);
                    } else {
                        valueTimer = 540000;
                        txtDialogTimer.setText(getFormatTime(valueTimer));
                    }
                } else if (mAutoDecrement) {
                    // Decrements stop once the value is no more than one step; it is then set to
                    // 100 ms and not reposted.
                    if (valueTimer > incrementCounter * 100) {
                        valueTimer = valueTimer - incrementCounter * 100;
                        txtDialogTimer.setText(getFormatTime(valueTimer));
                        repeatUpdateHandler.postDelayed(this, 100);
                    } else if (valueTimer > incrementCounter * 100) {
                        valueTimer = valueTimer - 100;
                        txtDialogTimer.setText(getFormatTime(valueTimer));
                        repeatUpdateHandler.postDelayed(this, 100);
                    } else {
                        valueTimer = 100;
                        txtDialogTimer.setText(getFormatTime(valueTimer));
                    }
                }
            }
        };

        // A long press sets the shared mAutoIncrement flag and starts the repeater; returning
        // false leaves the press unconsumed.
        viewDialogPlus.setOnLongClickListener(
                new View.OnLongClickListener() {
                    public boolean onLongClick(View arg0) {
                        mAutoIncrement = true;
                        repeatUpdateHandler.post(RptUpdater);
                        return false;
                    }
                }
        );

        viewDialogPlus.setOnTouchListener(
                new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        // On release or cancel after a long press the flag is cleared, so the
                        // repeater stops at its next tick, the acceleration counters go back to 1,
                        // and returning true consumes the up event so the click listener does not
                        // add one more step.
                        if( (event.getAction()== MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL)
                                && mAutoIncrement )
                        {
                            mAutoIncrement = false;
                            incrementCounter = 1;
                            updateCounter = 1;
                            return true;
                        }
                        return false;
                    }
                }
        );

        viewDialogMinus.setOnLongClickListener(
                new View.OnLongClickListener() {
                    public boolean onLongClick(View arg0) {
                        mAutoDecrement = true;
                        repeatUpdateHandler.post(RptUpdater);
                        return false;
                    }
                }
        );

        viewDialogMinus.setOnTouchListener(
                new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        if( (event.getAction()== MotionEvent.ACTION_UP ||event.getAction()==MotionEvent.ACTION_CANCEL)
                                && mAutoDecrement )
                        {
                            mAutoDecrement = false;
                            incrementCounter = 1;
                            updateCounter = 1;
                            return true;
                        }
                        return false;
                    }
                }
        );


        dialog.show();

    }

    /**
     * Long-press flags shared by every repeating plus and minus control in the activity: the wait
     * timer, both execution-time pickers and the enabler code.
     */
    boolean mAutoIncrement = false;
    boolean mAutoDecrement = false;
    /**
     * Step multiplier, in 100 ms units, and tick count for the wait timer's acceleration; both go
     * back to 1 on release.
     */
    private int incrementCounter = 1;
    private int updateCounter = 1;


    /**
     * Values of the enabler and switch dialogs, -1 meaning not chosen. valueExecutionTime is in
     * seconds and is multiplied by 1000 when saved, so -1 is stored as -1000 and reads back as -1.
     */
    private int valueCode = -1;
    private int valueExecution = -1;
    private int valueExecutionTime = -1;

    /**
     * Device, selector and function chosen in the enabler dialog. valueDevice is the index picked
     * from R.array.enablers, so that array's order must match the ENABLER_* constants.
     */
    private int valueDevice = -1;
    private int valueSelector = -1;
    private int valueFunction = -1;

    /**
     * Views of the enabler dialog now on screen, bound again in initDialogEnablerListeners each
     * time the dialog is built.
     */
    private EditText edtSelectEnablerName;

    private EditText edtSelectEnablerDevice;
    private View viewEnablerSelector;
    private EditText edtSelectEnablerSelector;
    private View viewEnablerFunction;
    private EditText edtSelectEnablerFunction;
    private View viewEnablerExecution;
    private RadioGroup radioEnablerExecution;
    private AppCompatRadioButton radioEnablerSelectExecutionPulse;
    private AppCompatRadioButton radioEnablerSelectExecutionTime;
    private AppCompatRadioButton radioEnablerSelectExecutionWhile;
    private View viewEnablerCode;
    private LinearLayout viewEnablerCodeMinus;
    private LinearLayout viewEnablerCodePlus;
    private TextView edtEnablerCodeValue;

    /**
     * Name typed in whichever action dialog is open; each dialog resets it and its name field's
     * watcher keeps it current.
     */
    private String valueName;

    /**
     * Builds the enabler dialog for a new action, or for actionInEdition, whose display order then
     * becomes the slot. OK validates the fields the chosen device needs; valid values are saved,
     * while invalid ones show a toast and reopen the dialog filled from what was entered, so the
     * input is not lost.
     */
    private void showDialogEnabler(final BJAction actionInEdition) {

        valueName = "";

        resetValuesEnablers();

        if (actionInEdition != null) {
            actionInEditionPosition = actionInEdition.getDisplayOrder();
        }

        MaterialDialog dialog = new MaterialDialog.Builder(this)
            .title(getString(R.string.dialog_enabler_title))
            .customView(R.layout.dialog_select_enabler, true)
            .positiveText(android.R.string.ok)
            .negativeText(android.R.string.cancel)
            .callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {

                    // Device 0 is assumed when none was picked.
                    if (valueDevice == -1) valueDevice = 0;

                    if (attemptSaveEnabler()) {
                        saveActionEnabler();
                    } else {
                        Toast toast = Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.error_invalid_values),
                                Toast.LENGTH_LONG);

                        //Give position to Toast
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                        // The retry dialog receives an action built from the current values; a new
                        // action also gets the slot, creation time, parent and type.
                        BJAction action = new BJAction();
                        if (actionInEdition != null) {
                            action =  new BJAction(actionInEdition);
                        } else {
                            action.setDisplayOrder(actionInEditionPosition);
                            action.setDateCreated(Calendar.getInstance().getTimeInMillis());
                            action.setIdParent(element.getId());
                            action.setType(AppConstants.TYPE_ACTION_ENABLER);
                        }

                        action.setName(valueName);
                        action.setEnabler(valueDevice);
                        action.setSelector(valueSelector);
                        action.setFunction(valueFunction);

                        action.setExecution(valueExecution);
                        // Seconds to milliseconds: 5 s is stored as 5000.
                        action.setExecution_time(valueExecutionTime * 1000);
                        action.setIdCode(valueCode);

                        showDialogEnabler(action);
                    }
                    actionInEditionPosition = -1;
                }

                // Checks that every field the device needs is set: alarm a selector; bed a
                // selector, function and execution, plus a time when valueFunction is 2; either
                // phone a function; socket a selector and function. For the other device a code of
                // 127 or less is enough, while a higher code also needs an execution, a time for
                // EXECUTION_TIME_N, and allows EXECUTION_WHILE only in the first slot. Other
                // device, code 200, EXECUTION_TIME_N and time -1 fails. Unknown devices pass.
                private boolean attemptSaveEnabler() {
                    boolean canBeSaved = false;

                    if (valueDevice >= 0) {
                        switch (valueDevice) {
                            case AppConstants.ENABLER_ALARM:
                                canBeSaved = valueSelector > -1;
                                break;
                            case AppConstants.ENABLER_BED:
                                canBeSaved = valueSelector != -1 && valueFunction != -1 && valueExecution != -1 && (valueFunction != 2 || valueExecutionTime != -1);
                                break;
                            case AppConstants.ENABLER_PHONE_A:
                            case AppConstants.ENABLER_PHONE_B:
                                canBeSaved = valueFunction > -1;
                                break;
                            case AppConstants.ENABLER_SOCKET:
                                canBeSaved = valueSelector != -1 && valueFunction != -1;
                                break;
                            case AppConstants.ENABLER_OTHER:
                                canBeSaved = valueCode <= 127 || (valueExecution != -1 && (valueExecution != AppConstants.EXECUTION_TIME_N || valueExecutionTime != -1) && (valueExecution != AppConstants.EXECUTION_WHILE || actionInEditionPosition <= 0));
                                break;
                            default:
                                canBeSaved = true;
                                break;
                        }
                    }
                    return canBeSaved;
                }

                // For every device except the other one, the code is looked up from device,
                // selector, function and execution instead of taken from the dialog. New actions
                // are inserted at the slot and appended to the list; edits update a copy of
                // actionInEdition and reload the list.
                private void saveActionEnabler() {

                    BJAction action = new BJAction();
                    DBManager db = new DBManager(ButtonDetailActivity.this);
                    try {
                        if (valueDevice != AppConstants.ENABLER_OTHER) {
                            valueCode = db.readCode(valueDevice, valueSelector, valueFunction, valueExecution);
                        }

                        if (actionInEdition == null) {
                            action.setDisplayOrder(actionInEditionPosition);
                            action.setDateCreated(Calendar.getInstance().getTimeInMillis());
                            action.setIdParent(element.getId());
                            action.setType(AppConstants.TYPE_ACTION_ENABLER);
                            action.setName(valueName);
                            action.setEnabler(valueDevice);
                            action.setSelector(valueSelector);
                            action.setFunction(valueFunction);
                            action.setExecution(valueExecution);
                            action.setExecution_time(valueExecutionTime * 1000);
                            action.setIdCode(valueCode);

                            int id = db.addAction(action);

                            if (id > 0) {
                                action.setId(id);
                                element.getActions().add(action);
                                initAdapter();
                            }
                        } else {
                            BJAction action1 = new BJAction(actionInEdition);

                            action1.setName(valueName);
                            action1.setEnabler(valueDevice);
                            action1.setSelector(valueSelector);
                            action1.setFunction(valueFunction);
                            action1.setExecution(valueExecution);
                            action1.setExecution_time(valueExecutionTime * 1000);
                            action1.setIdCode(valueCode);

                            db.updateAction(action1);

                            element.getActions().clear();
                            element.setActions(db.readActionsByParent(element.getId()));
                            initAdapter();
                        }
                    } catch (Exception e) {
                        Log.e(AppConstants.TAG, "Error insert/update enabler action: " + e.getMessage());
                    } finally {
                        db.close();
                    }
                }

                @Override
                public void onNegative(MaterialDialog dialog) {
                    actionInEditionPosition = -1;
                    dialog.dismiss();
                }
            })
            .build();

        // Binds the dialog's views into the fields first; every line below writes to them.
        initDialogEnablerListeners(dialog);

        // The time radio shows X in its label until a time is chosen.
        radioEnablerSelectExecutionTime.setText(String.format(getString(R.string.enabler_execution_time), "X"));
        radioEnablerSelectExecutionPulse.setChecked(true);

        // Defaults are device 0, selector 0 and pulse execution; an edited action overrides them
        // below.
        valueDevice = 0;

        selectDevice(0);

        edtSelectEnablerDevice.setText(getResources().getStringArray(R.array.enablers)[valueDevice]);

        valueSelector = 0;

        edtSelectEnablerSelector.setText(getResources().getStringArray(R.array.selectors)[valueSelector]);

        if (actionInEdition != null) {
            valueName = actionInEdition.getName();
            edtSelectEnablerName.setText(valueName);

            valueDevice = actionInEdition.getEnabler();

            // Passes the edited action's order, so the while option is judged for that slot.
            selectDevice(actionInEdition.getDisplayOrder());

            edtSelectEnablerDevice.setText(getResources().getStringArray(R.array.enablers)[valueDevice]);

            valueSelector = actionInEdition.getSelector();

            if (valueSelector != -1) {
                edtSelectEnablerSelector.setText(getResources().getStringArray(R.array.selectors)[valueSelector]);
            }

            valueFunction = actionInEdition.getFunction();

            // Stored function codes become indexes into the shown array by removing an offset:
            // 1000 in general, 3000 for the bed and 2000 for the socket, so each list's constants
            // must start at its offset for the right label to appear.
            int functionPos = valueFunction - 1000;

            String[] array = getResources().getStringArray(R.array.functions);

            if (valueDevice == AppConstants.ENABLER_BED) {
                functionPos = functionPos - 2000;
                array = getResources().getStringArray(R.array.functions_bed);
            } else if (valueDevice == AppConstants.ENABLER_SOCKET) {
                functionPos = functionPos - 1000;
                array = getResources().getStringArray(R.array.functions_socket);
            }

            if (valueFunction != -1) {
                edtSelectEnablerFunction.setText(array[functionPos]);
            }

            // Read after selectDevice, so for the other device the stored code replaces the 24
            // preset there.
            valueCode = actionInEdition.getIdCode();

            if (valueCode != -1) {
                edtEnablerCodeValue.setText(valueCode + "");
            }

            valueExecution = actionInEdition.getExecution();
            // Stored milliseconds back to seconds for the pickers.
            valueExecutionTime = actionInEdition.getExecution_time() / 1000;

            if (valueExecution != -1) {
                switch (valueExecution) {
                    case AppConstants.EXECUTION_WHILE:
                        radioEnablerSelectExecutionWhile.setChecked(true);
                        break;
                    case 1:
                        radioEnablerSelectExecutionPulse.setChecked(true);
                        break;
                    case AppConstants.EXECUTION_TIME_N:
                        radioEnablerSelectExecutionTime.setChecked(true);
                        radioEnablerSelectExecutionTime.setText(String.format(getString(R.string.enabler_execution_time), valueExecutionTime + ""));
                        break;
                }
            }
        }
        // Enables the execution choices for the code now in valueCode.
        checkExecution();
        dialog.show();
    }

    /**
     * Execution choices apply only to codes above 127; while also needs the button to have no
     * actions, or one action with the slot at 0, in line with addAction refusing more actions next
     * to a while action. Code 24 disables all three; code 200 on a button with two actions enables
     * pulse and time only.
     */
    private void checkExecution() {

        radioEnablerExecution.setEnabled(valueCode > 127);
        radioEnablerSelectExecutionPulse.setEnabled(valueCode > 127);
        radioEnablerSelectExecutionTime.setEnabled(valueCode > 127);
        radioEnablerSelectExecutionWhile.setEnabled(valueCode > 127 && (element.getActions().size() == 0 || (element.getActions().size() == 1 && actionInEditionPosition == 0)));
    }

    /**
     * Binds the enabler dialog's views into the fields and wires the pickers, the execution-time
     * sub-dialog, the code field and the code's plus, minus and long-press controls. It must run
     * before those fields are used, since until then they are null or still point at an earlier
     * dialog.
     */
    private void initDialogEnablerListeners(final MaterialDialog dialog) {
        edtSelectEnablerName = (EditText) dialog.findViewById(R.id.edtSelectEnablerName);

        edtSelectEnablerDevice = (EditText) dialog.findViewById(R.id.edtSelectEnablerDevice);
        viewEnablerSelector = dialog.findViewById(R.id.viewEnablerSelector);
        edtSelectEnablerSelector = (EditText) dialog.findViewById(R.id.edtSelectEnablerSelector);
        viewEnablerFunction = dialog.findViewById(R.id.viewEnablerFunction);
        edtSelectEnablerFunction = (EditText) dialog.findViewById(R.id.edtSelectEnablerFunction);
        viewEnablerExecution = dialog.findViewById(R.id.viewEnablerExecution);
        radioEnablerExecution = (RadioGroup) dialog.findViewById(R.id.radioEnablerExecution);
        radioEnablerSelectExecutionPulse = (AppCompatRadioButton) dialog.findViewById(R.id.radioEnablerSelectExecutionPulse);
        radioEnablerSelectExecutionTime = (AppCompatRadioButton) dialog.findViewById(R.id.radioEnablerSelectExecutionTime);
        radioEnablerSelectExecutionWhile = (AppCompatRadioButton) dialog.findViewById(R.id.radioEnablerSelectExecutionWhile);
        viewEnablerCode = dialog.findViewById(R.id.viewEnablerCode);
        viewEnablerCodeMinus = (LinearLayout) dialog.findViewById(R.id.viewEnablerCodeMinus);
        viewEnablerCodePlus = (LinearLayout) dialog.findViewById(R.id.viewEnablerCodePlus);
        edtEnablerCodeValue = (EditText) dialog.findViewById(R.id.edtEnablerCodeValue);

        edtSelectEnablerName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                valueName = s.toString();
            }
        });

        edtSelectEnablerDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogDevices(getResources().getStringArray(R.array.enablers));
            }
        });

        edtSelectEnablerSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Alarms offer the first four selectors, beds the first two, every other device
                // all of them; showDialogSelectors maps the picked index to a SELECTOR_* constant.
                String [] arrayTemp = getResources().getStringArray(R.array.selectors);
                String[] array;

                switch (valueDevice) {
                    case AppConstants.ENABLER_ALARM:
                        array = new String[4];

                        for (int i = 0; i < 4; i++) {
                            array[i] = arrayTemp[i];
                        }
                        break;
                    case AppConstants.ENABLER_BED:
                        array = new String[2];

                        for (int i = 0; i < 2; i++) {
                            array[i] = arrayTemp[i];
                        }
                        break;
                    default:
                        array = arrayTemp;
                        break;
                }

                showDialogSelectors(array);
            }
        });

        edtSelectEnablerFunction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each device has its own function list; showDialogFunction maps the picked index
                // to a constant for that device.
                String[] array;
                switch (valueDevice) {
                    case AppConstants.ENABLER_BED:
                        array = getResources().getStringArray(R.array.functions_bed);
                        break;
                    case AppConstants.ENABLER_SOCKET:
                        array = getResources().getStringArray(R.array.functions_socket);
                        break;
                    default:
                        array = getResources().getStringArray(R.array.functions);
                        break;
                }
                showDialogFunction(array);
            }
        });

        // The time is picked in a sub-dialog: OK marks the execution as EXECUTION_TIME_N and puts
        // the seconds in the label, cancel unchecks the time radio and rechecks the one matching
        // valueExecution.
        radioEnablerSelectExecutionTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MaterialDialog dialog = new MaterialDialog.Builder(ButtonDetailActivity.this)
                        .title(getString(R.string.dialog_execution_time_title))
                        .customView(R.layout.dialog_select_execution_timer, true)
                        .positiveText(android.R.string.ok)
                        .negativeText(android.R.string.cancel)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                valueExecution = AppConstants.EXECUTION_TIME_N;
                                radioEnablerSelectExecutionTime.setText(String.format(getString(R.string.enabler_execution_time), valueExecutionTime));
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                radioEnablerSelectExecutionTime.setChecked(false);

                                switch (valueExecution) {
                                    case AppConstants.EXECUTION_WHILE:
                                        radioEnablerSelectExecutionWhile.setChecked(true);
                                        break;
                                    case 1:
                                        radioEnablerSelectExecutionPulse.setChecked(true);
                                        break;
                                    case AppConstants.EXECUTION_TIME_N:
                                        radioEnablerSelectExecutionTime.setChecked(true);
                                        break;
                                }
                                dialog.dismiss();
                            }
                        })
                        .build();


                final LinearLayout viewDialogMinus = (LinearLayout) dialog.findViewById(R.id.viewDialogMinus);
                final LinearLayout viewDialogPlus = (LinearLayout) dialog.findViewById(R.id.viewDialogPlus);
                final TextView txtDialogTimer = (TextView) dialog.findViewById(R.id.txtTimerValue);

                // An unset time of -1 is shown as 0.
                txtDialogTimer.setText((valueExecutionTime > -1 ? valueExecutionTime : 0) + getString(R.string.timer_value_seconds));

                viewDialogMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap on minus stops at 1 second; plus has no upper limit here.
                        if (valueExecutionTime > 1) {
                            valueExecutionTime = valueExecutionTime - 1;
                            txtDialogTimer.setText(valueExecutionTime + getString(R.string.timer_value_seconds));
                        }
                    }
                });

                viewDialogPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        valueExecutionTime = valueExecutionTime + 1;
                        txtDialogTimer.setText(valueExecutionTime + getString(R.string.timer_value_seconds));
                    }
                });

                final Handler repeatUpdateHandler = new Handler();
                Runnable RptUpdater = new Runnable() {
                    public void run() {
                        // The same 100 ms repeat as the wait timer but one second per tick, with
                        // no acceleration; decrements stop at 1.
                        if (mAutoIncrement) {
                            valueExecutionTime = valueExecutionTime + 1;
                            txtDialogTimer.setText(valueExecutionTime + getString(R.string.timer_value_seconds));
                            repeatUpdateHandler.postDelayed(this, 100);
                        } else if (mAutoDecrement) {
                            if(valueExecutionTime > 1) {
                                valueExecutionTime = valueExecutionTime - 1;
                                txtDialogTimer.setText(valueExecutionTime + getString(R.string.timer_value_seconds));
                                repeatUpdateHandler.postDelayed(this, 100);
                            }
                        }
                    }
                };

                viewDialogPlus.setOnLongClickListener(
                        new View.OnLongClickListener() {
                            public boolean onLongClick(View arg0) {
                                mAutoIncrement = true;
                                repeatUpdateHandler.post(RptUpdater);
                                return false;
                            }
                        }
                );

                viewDialogPlus.setOnTouchListener(
                        new View.OnTouchListener() {
                            public boolean onTouch(View v, MotionEvent event) {
                                if( (event.getAction()== MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL)
                                        && mAutoIncrement ) {
                                    mAutoIncrement = false;
                                }
                                return false;
                            }
                        }
                );

                viewDialogMinus.setOnLongClickListener(
                        new View.OnLongClickListener() {
                            public boolean onLongClick(View arg0) {
                                mAutoDecrement = true;
                                repeatUpdateHandler.post(RptUpdater);
                                return false;
                            }
                        }
                );

                viewDialogMinus.setOnTouchListener(
                        new View.OnTouchListener() {
                            public boolean onTouch(View v, MotionEvent event) {
                                if( (event.getAction()== MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL)
                                        && mAutoDecrement ) {
                                    mAutoDecrement = false;
                                }
                                return false;
                            }
                        }
                );

                dialog.show();
            }
        });

        edtEnablerCodeValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clamps typed codes to 0 through 254, so 300 becomes 254; setText inside the
                // watcher calls it again with the clamped text, which then passes. Text that is
                // not a number, such as an empty field, throws and leaves valueCode as it was.
                try {
                    int value = Integer.parseInt(s.toString());

                    if (value < 0) {
                        edtEnablerCodeValue.setText("0");
                        value = 0;
                    } else if (value > 254) {
                        edtEnablerCodeValue.setText("254");
                        value = 254;
                    }

                    valueCode = value;

                    checkExecution();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });

        // Only while and pulse are mapped here; the time radio sets valueExecution through its
        // sub-dialog's OK.
        radioEnablerExecution.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radioEnablerSelectExecutionWhile:
                        valueExecution = AppConstants.EXECUTION_WHILE;
                        break;
                    case R.id.radioEnablerSelectExecutionPulse:
                        valueExecution = 1;
                        break;
                }
            }
        });

        viewEnablerCodeMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on minus stops at 1 and on plus at 254, rechecking which execution choices
                // apply each time.
                if (valueCode > 1) {
                    valueCode = valueCode - 1;
                    edtEnablerCodeValue.setText("" + valueCode);
                }

                checkExecution();
            }
        });

        viewEnablerCodePlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (valueCode < 254) {
                    valueCode = valueCode + 1;
                    edtEnablerCodeValue.setText("" + valueCode);
                }

                checkExecution();
            }
        });

        final Handler repeatUpdateHandler = new Handler();
        // Long presses repeat every 100 ms, up to 254 but down only to 128, so holding minus keeps
        // the code in the range where execution choices apply.
        Runnable RptUpdater = new Runnable() {
            public void run() {
                if (mAutoIncrement) {
                    if (valueCode < 254) {
                        valueCode = valueCode + 1;
                        edtEnablerCodeValue.setText("" + valueCode);
                        repeatUpdateHandler.postDelayed(this, 100);
                    }
                } else if (mAutoDecrement) {
                    if(valueCode > 128) {
                        valueCode = valueCode - 1;
                        edtEnablerCodeValue.setText("" + valueCode);
                        repeatUpdateHandler.postDelayed(this, 100);
                    }
                }
            }
        };

        viewEnablerCodePlus.setOnLongClickListener(
                new View.OnLongClickListener() {
                    public boolean onLongClick(View arg0) {
                        mAutoIncrement = true;
                        repeatUpdateHandler.post(RptUpdater);
                        return false;
                    }
                }
        );

        viewEnablerCodePlus.setOnTouchListener(
                new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        if( (event.getAction()== MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL)
                                && mAutoIncrement ) {
                            mAutoIncrement = false;
                        }
                        return false;
                    }
                }
        );

        viewEnablerCodeMinus.setOnLongClickListener(
                new View.OnLongClickListener() {
                    public boolean onLongClick(View arg0) {
                        mAutoDecrement = true;
                        repeatUpdateHandler.post(RptUpdater);
                        return false;
                    }
                }
        );

        viewEnablerCodeMinus.setOnTouchListener(
                new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        if( (event.getAction()== MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL)
                                && mAutoDecrement ) {
                            mAutoDecrement = false;
                        }
                        return false;
                    }
                }
        );
    }

    /**
     * The picked index becomes valueDevice, every other enabler value is reset, and selectDevice
     * shows the fields that device uses.
     */
    public void showDialogDevices(final CharSequence[] items) {

        hideSoftInput();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                String selected = items[item].toString();

                valueDevice = item;

                edtSelectEnablerDevice.setText(selected);

                resetValuesEnablers();

                selectDevice(actionInEditionPosition);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows the fields the current device needs: alarm a selector; bed selector, function and
     * execution without the time choice; phones a function; socket selector and function; the
     * other device the code and all execution choices, with code 24 preset. displayOrder is the
     * slot checked for the bed's while option. An unknown device leaves the views as they are.
     */
    private void selectDevice(int displayOrder) {
        switch (valueDevice) {
            case AppConstants.ENABLER_ALARM:
                viewEnablerSelector.setVisibility(View.VISIBLE);
                viewEnablerFunction.setVisibility(View.GONE);
                viewEnablerCode.setVisibility(View.GONE);
                viewEnablerExecution.setVisibility(View.GONE);
                break;
            case AppConstants.ENABLER_BED:
                viewEnablerSelector.setVisibility(View.VISIBLE);
                viewEnablerFunction.setVisibility(View.VISIBLE);
                viewEnablerCode.setVisibility(View.GONE);
                viewEnablerExecution.setVisibility(View.VISIBLE);

                radioEnablerSelectExecutionPulse.setEnabled(true);
                radioEnablerSelectExecutionWhile.setEnabled(element.getActions().size() == 0 || (element.getActions().size() == 1 && displayOrder == 0));
                radioEnablerSelectExecutionTime.setVisibility(View.GONE);
                break;
            case AppConstants.ENABLER_PHONE_A:
            case AppConstants.ENABLER_PHONE_B:
                viewEnablerSelector.setVisibility(View.GONE);
                viewEnablerFunction.setVisibility(View.VISIBLE);
                viewEnablerCode.setVisibility(View.GONE);
                viewEnablerExecution.setVisibility(View.GONE);
                break;
            case AppConstants.ENABLER_SOCKET:
                viewEnablerSelector.setVisibility(View.VISIBLE);
                viewEnablerFunction.setVisibility(View.VISIBLE);
                viewEnablerCode.setVisibility(View.GONE);
                viewEnablerExecution.setVisibility(View.GONE);
                break;
            case AppConstants.ENABLER_OTHER:
                viewEnablerSelector.setVisibility(View.GONE);
                viewEnablerFunction.setVisibility(View.GONE);
                viewEnablerCode.setVisibility(View.VISIBLE);
                viewEnablerExecution.setVisibility(View.VISIBLE);

                radioEnablerSelectExecutionTime.setVisibility(View.VISIBLE);

                valueCode = 24;
                edtEnablerCodeValue.setText("" + valueCode);

                checkExecution();

                break;
        }
    }

    /**
     * The picked index maps in order to SELECTOR_0 through SELECTOR_F; an index above 15 leaves
     * valueSelector unchanged.
     */
    public void showDialogSelectors(final CharSequence[] items) {

        hideSoftInput();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                String selected = items[item].toString();

                edtSelectEnablerSelector.setText(selected);

                switch (item) {
                    case 0:
                        valueSelector = AppConstants.SELECTOR_0;
                        break;
                    case 1:
                        valueSelector = AppConstants.SELECTOR_1;
                        break;
                    case 2:
                        valueSelector = AppConstants.SELECTOR_2;
                        break;
                    case 3:
                        valueSelector = AppConstants.SELECTOR_3;
                        break;
                    case 4:
                        valueSelector = AppConstants.SELECTOR_4;
                        break;
                    case 5:
                        valueSelector = AppConstants.SELECTOR_5;
                        break;
                    case 6:
                        valueSelector = AppConstants.SELECTOR_6;
                        break;
                    case 7:
                        valueSelector = AppConstants.SELECTOR_7;
                        break;
                    case 8:
                        valueSelector = AppConstants.SELECTOR_8;
                        break;
                    case 9:
                        valueSelector = AppConstants.SELECTOR_9;
                        break;
                    case 10:
                        valueSelector = AppConstants.SELECTOR_A;
                        break;
                    case 11:
                        valueSelector = AppConstants.SELECTOR_B;
                        break;
                    case 12:
                        valueSelector = AppConstants.SELECTOR_C;
                        break;
                    case 13:
                        valueSelector = AppConstants.SELECTOR_D;
                        break;
                    case 14:
                        valueSelector = AppConstants.SELECTOR_E;
                        break;
                    case 15:
                        valueSelector = AppConstants.SELECTOR_F;
                        break;
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Indexes 0 to 5 mean different functions per device, for example index 2 is FUNCTION_UP_FEET
     * for the bed and FUNCTION_TOGGLE for the socket; from 6 on every device gets the same memory
     * and key constants. A socket index of 3 to 5 leaves valueFunction unchanged.
     */
    public void showDialogFunction(final CharSequence[] items) {
        hideSoftInput();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                String selected = items[item].toString();

                edtSelectEnablerFunction.setText(selected);

                switch (item) {
                    case 0:
                        switch (valueDevice) {
                            case AppConstants.ENABLER_BED:
                                valueFunction = AppConstants.FUNCTION_UP_HEAD;
                                break;
                            case AppConstants.ENABLER_PHONE_A:
                            case AppConstants.ENABLER_PHONE_B:
                                valueFunction = AppConstants.FUNCTION_MEMORY_0;
                                break;
                            case AppConstants.ENABLER_SOCKET:
                                valueFunction = AppConstants.FUNCTION_ON;
                                break;
                        }
                        break;
                    case 1:
                        switch (valueDevice) {
                            case AppConstants.ENABLER_BED:
                                valueFunction = AppConstants.FUNCTION_DOWN_HEAD;
                                break;
                            case AppConstants.ENABLER_PHONE_A:
                            case AppConstants.ENABLER_PHONE_B:
                                valueFunction = AppConstants.FUNCTION_MEMORY_1;
                                break;
                            case AppConstants.ENABLER_SOCKET:
                                valueFunction = AppConstants.FUNCTION_OFF;
                                break;
                        }
                        break;
                    case 2:
                        switch (valueDevice) {
                            case AppConstants.ENABLER_BED:
                                valueFunction = AppConstants.FUNCTION_UP_FEET;
                                break;
                            case AppConstants.ENABLER_PHONE_A:
                            case AppConstants.ENABLER_PHONE_B:
                                valueFunction = AppConstants.FUNCTION_MEMORY_2;
                                break;
                            case AppConstants.ENABLER_SOCKET:
                                valueFunction = AppConstants.FUNCTION_TOGGLE;
                                break;
                        }
                        break;
                    case 3:
                        switch (valueDevice) {
                            case AppConstants.ENABLER_BED:
                                valueFunction = AppConstants.FUNCTION_DOWN_FEET;
                                break;
                            case AppConstants.ENABLER_PHONE_A:
                            case AppConstants.ENABLER_PHONE_B:
                                valueFunction = AppConstants.FUNCTION_MEMORY_3;
                                break;
                        }
                        break;
                    case 4:
                        switch (valueDevice) {
                            case AppConstants.ENABLER_BED:
                                valueFunction = AppConstants.FUNCTION_EXTRA_1;
                                break;
                            case AppConstants.ENABLER_PHONE_A:
                            case AppConstants.ENABLER_PHONE_B:
                                valueFunction = AppConstants.FUNCTION_MEMORY_4;
                                break;
                        }
                        break;
                    case 5:
                        switch (valueDevice) {
                            case AppConstants.ENABLER_BED:
                                valueFunction = AppConstants.FUNCTION_EXTRA_2;
                                break;
                            case AppConstants.ENABLER_PHONE_A:
                            case AppConstants.ENABLER_PHONE_B:
                                valueFunction = AppConstants.FUNCTION_MEMORY_5;
                                break;
                        }
                        break;
                    case 6:
                        valueFunction = AppConstants.FUNCTION_MEMORY_6;
                        break;
                    case 7:
                        valueFunction = AppConstants.FUNCTION_MEMORY_7;
                        break;
                    case 8:
                        valueFunction = AppConstants.FUNCTION_MEMORY_8;
                        break;
                    case 9:
                        valueFunction = AppConstants.FUNCTION_MEMORY_9;
                        break;
                    case 10:
                        valueFunction = AppConstants.FUNCTION_KEY_0;
                        break;
                    case 11:
                        valueFunction = AppConstants.FUNCTION_KEY_1;
                        break;
                    case 12:
                        valueFunction = AppConstants.FUNCTION_KEY_2;
                        break;
                    case 13:
                        valueFunction = AppConstants.FUNCTION_KEY_3;
                        break;
                    case 14:
                        valueFunction = AppConstants.FUNCTION_KEY_4;
                        break;
                    case 15:
                        valueFunction = AppConstants.FUNCTION_KEY_5;
                        break;
                    case 16:
                        valueFunction = AppConstants.FUNCTION_KEY_6;
                        break;
                    case 17:
                        valueFunction = AppConstants.FUNCTION_KEY_7;
                        break;
                    case 18:
                        valueFunction = AppConstants.FUNCTION_KEY_8;
                        break;
                    case 19:
                        valueFunction = AppConstants.FUNCTION_KEY_9;
                        break;
                    case 20:
                        valueFunction = AppConstants.FUNCTION_HANDSFREE;
                        break;
                    case 21:
                        valueFunction = AppConstants.FUNCTION_KEY_AST;
                        break;
                    case 22:
                        valueFunction = AppConstants.FUNCTION_KEY_ALM;
                        break;
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Returns the enabler values to unset with 1, pulse, as the execution. The null checks cover
     * the first call, which comes before any enabler dialog has bound these views.
     */
    private void resetValuesEnablers() {
        valueFunction = -1;
        valueCode = -1;
        valueSelector = -1;
        valueExecution = 1;
        valueExecutionTime = -1;

        if (edtSelectEnablerFunction != null) { edtSelectEnablerFunction.setText(""); }
        if (edtSelectEnablerSelector != null) { edtSelectEnablerSelector.setText(""); }
        if (edtEnablerCodeValue != null) { edtEnablerCodeValue.setText("0"); }
    }

    /**
     * Index picked from R.array.switchers in the switch dialog, or from R.array.remote_switchers
     * in the remote dialog, which shares this field.
     */
    private int valueSwitch = -1;

    /**
     * Builds the switch dialog: OK checks that a switcher and an execution are set, then inserts
     * or updates the action, or for invalid values shows a snackbar and reopens the dialog from
     * the entered values. The execution-time sub-dialog and radio group work as in the enabler
     * dialog.
     */
    private void showDialogSwitch(final BJAction actionInEdition) {

        valueName = "";
        valueSwitch = 0;
        valueExecution = -1;
        valueExecutionTime = -1;

        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(getString(R.string.dialog_switch_title))
                .customView(R.layout.dialog_select_switch, true)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {

                        valueSelector = 0;

                        if (attemptSaveSwitch()) {
                            saveActionSwitch();
                        } else {
                            Snackbar.make(listActions, R.string.error_invalid_values, Snackbar.LENGTH_SHORT).show();
                            BJAction action = new BJAction();
                            if (actionInEdition != null) {
                                action = new BJAction(actionInEdition);
                            } else {
                                action.setDisplayOrder(actionInEditionPosition);
                                action.setDateCreated(Calendar.getInstance().getTimeInMillis());
                                action.setIdParent(element.getId());
                                action.setType(AppConstants.TYPE_ACTION_SWITCH);
                            }

                            action.setName(valueName);
                            action.setSwitcher(valueSwitch);
                            action.setExecution(valueExecution);
                            // Seconds to milliseconds for the retry dialog, as on save.
                            action.setExecution_time(valueExecutionTime * 1000);
                            action.setIdCode(valueCode);

                            showDialogSwitch(action);
                        }
                        actionInEditionPosition = -1;
                    }

                    // Needs a switcher and an execution, plus a time when valueExecution is 2.
                    private boolean attemptSaveSwitch() {
                        return valueSwitch >= 0 && valueExecution != -1  && (valueExecution != AppConstants.EXECUTION_TIME_N || valueExecutionTime != -1);
                    }

                    // Same insert-or-update steps as saveActionEnabler, without the code lookup.
                    private void saveActionSwitch() {

                        BJAction action = new BJAction();
                        DBManager db = new DBManager(ButtonDetailActivity.this);
                        try {

                            if (actionInEdition == null) {
                                action.setDisplayOrder(actionInEditionPosition);
                                action.setDateCreated(Calendar.getInstance().getTimeInMillis());
                                action.setIdParent(element.getId());
                                action.setType(AppConstants.TYPE_ACTION_SWITCH);
                                action.setName(valueName);
                                action.setSwitcher(valueSwitch);
                                action.setExecution(valueExecution);
                                action.setExecution_time(valueExecutionTime * 1000);
                                action.setIdCode(valueCode);

                                int id = db.addAction(action);

                                if (id > 0) {
                                    action.setId(id);
                                    element.getActions().add(action);
                                    initAdapter();
                                }
                            } else {
                                BJAction action1 = new BJAction(actionInEdition);

                                action1.setName(valueName);
                                action1.setSwitcher(valueSwitch);
                                action1.setExecution(valueExecution);
                                action1.setExecution_time(valueExecutionTime * 1000);
                                action1.setIdCode(valueCode);

                                db.updateAction(action1);

                                element.getActions().clear();
                                element.setActions(db.readActionsByParent(element.getId()));
                                initAdapter();
                            }
                        } catch (Exception e) {
                            Log.e(AppConstants.TAG, "Error insert/update enabler action: " + e.getMessage());
                        } finally {
                            db.close();
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        actionInEditionPosition = -1;
                        dialog.dismiss();
                    }
                })
                .build();

        initDialogSwitchListeners(dialog);

        radioSwitchSelectExecutionTime.setText(String.format(getString(R.string.enabler_execution_time), "X"));

        // The while option needs the button to be empty or to hold one action in slot 0, judged by
        // the edited action's order or else the new slot.
        radioSwitchSelectExecutionWhile.setEnabled(element.getActions().size() == 0 || (element.getActions().size() == 1 && (actionInEdition != null ? actionInEdition.getDisplayOrder() == 0 : actionInEditionPosition == 0)));
        // Pulse is checked first; an edited action's execution then checks the matching radio.
        radioSwitchSelectExecutionPulse.setChecked(true);

        if (actionInEdition != null) {
            valueName = actionInEdition.getName();
            edtSelectSwitchName.setText(valueName);

            valueSwitch = actionInEdition.getSwitcher();

            // The switcher index picks its label; -1 leaves the field empty.
            if (valueSwitch != -1) {
                edtSelectSwitch.setText(getResources().getStringArray(R.array.switchers)[valueSwitch]);
            }
            valueExecution = actionInEdition.getExecution();
            valueExecutionTime = actionInEdition.getExecution_time() / 1000;

            if (valueExecution != -1) {
                switch (valueExecution) {
                    case AppConstants.EXECUTION_WHILE:
                        radioSwitchSelectExecutionWhile.setChecked(true);
                        break;
                    case AppConstants.EXECUTION_CHANGE_STATE:
                        radioSwitchSelectExecutionPulse.setChecked(true);
                        break;
                    case AppConstants.EXECUTION_TIME_N:
                        radioSwitchSelectExecutionTime.setChecked(true);
                        radioSwitchSelectExecutionTime.setText(String.format(getString(R.string.enabler_execution_time), valueExecutionTime + ""));
                        break;
                }
            }
        }

        dialog.show();
    }

    private EditText edtSelectSwitchName;
    private EditText edtSelectSwitch;
    private RadioGroup radioSwitchExecution;
    private AppCompatRadioButton radioSwitchSelectExecutionPulse;
    private AppCompatRadioButton radioSwitchSelectExecutionTime;
    private AppCompatRadioButton radioSwitchSelectExecutionWhile;



    /**
     * Binds the switch dialog's views and wires name tracking, the switcher picker, the
     * execution-time sub-dialog and the radio group; must run before showDialogSwitch touches
     * those fields.
     */
    private void initDialogSwitchListeners (final MaterialDialog dialog) {
        edtSelectSwitchName = (EditText) dialog.findViewById(R.id.edtSelectSwitchName);
        edtSelectSwitch = (EditText) dialog.findViewById(R.id.edtSelectSwitch);
        radioSwitchExecution = (RadioGroup) dialog.findViewById(R.id.radioSwitchExecution);
        radioSwitchSelectExecutionPulse = (AppCompatRadioButton) dialog.findViewById(R.id.radioSwitchSelectExecutionPulse);
        radioSwitchSelectExecutionTime = (AppCompatRadioButton) dialog.findViewById(R.id.radioSwitchSelectExecutionTime);
        radioSwitchSelectExecutionWhile = (AppCompatRadioButton) dialog.findViewById(R.id.radioSwitchSelectExecutionWhile);

        edtSelectSwitchName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                valueName = s.toString();
            }
        });

        edtSelectSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogSwitch(getResources().getStringArray(R.array.switchers));
            }
        });

        radioSwitchSelectExecutionTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MaterialDialog dialog = new MaterialDialog.Builder(ButtonDetailActivity.this)
                        .title(getString(R.string.dialog_execution_time_title))
                        .customView(R.layout.dialog_select_execution_timer, true)
                        .positiveText(android.R.string.ok)
                        .negativeText(android.R.string.cancel)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                valueExecution = AppConstants.EXECUTION_TIME_N;
                                radioSwitchSelectExecutionTime.setText(String.format(getString(R.string.enabler_execution_time), valueExecutionTime));
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                radioSwitchSelectExecutionTime.setChecked(false);

                                switch (valueExecution) {
                                    case AppConstants.EXECUTION_WHILE:
                                        radioSwitchSelectExecutionWhile.setChecked(true);
                                        break;
                                    case AppConstants.EXECUTION_CHANGE_STATE:
                                        radioSwitchSelectExecutionPulse.setChecked(true);
                                        break;
                                    case AppConstants.EXECUTION_TIME_N:
                                        radioSwitchSelectExecutionTime.setChecked(true);
                                        break;
                                }
                                dialog.dismiss();
                            }
                        })
                        .build();

                final LinearLayout viewDialogMinus = (LinearLayout) dialog.findViewById(R.id.viewDialogMinus);
                final LinearLayout viewDialogPlus = (LinearLayout) dialog.findViewById(R.id.viewDialogPlus);
                final TextView txtDialogTimer = (TextView) dialog.findViewById(R.id.txtTimerValue);

                // An unset time of -1 shows as 0; minus stops at 1 second and plus has no upper
                // limit.
                txtDialogTimer.setText((valueExecutionTime > -1 ? valueExecutionTime : 0) + getString(R.string.timer_value_seconds));

                viewDialogMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(valueExecutionTime > 1) {
                            valueExecutionTime = valueExecutionTime - 1;
                            txtDialogTimer.setText(valueExecutionTime + getString(R.string.timer_value_seconds));
                        }
                    }
                });

                viewDialogPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        valueExecutionTime = valueExecutionTime + 1;
                        txtDialogTimer.setText(valueExecutionTime + getString(R.string.timer_value_seconds));
                    }
                });

                final Handler repeatUpdateHandler = new Handler();
                Runnable RptUpdater = new Runnable() {
                    public void run() {
                        if (mAutoIncrement) {
                            valueExecutionTime = valueExecutionTime + 1;
                            txtDialogTimer.setText(valueExecutionTime + getString(R.string.timer_value_seconds));
                            repeatUpdateHandler.postDelayed(this, 100);
                        } else if (mAutoDecrement) {
                            if(valueExecutionTime > 1) {
                                valueExecutionTime = valueExecutionTime - 1;
                                txtDialogTimer.setText(valueExecutionTime + getString(R.string.timer_value_seconds));
                                repeatUpdateHandler.postDelayed(this, 100);
                            }
                        }
                    }
                };

                viewDialogPlus.setOnLongClickListener(
                        new View.OnLongClickListener() {
                            public boolean onLongClick(View arg0) {
                                mAutoIncrement = true;
                                repeatUpdateHandler.post(RptUpdater);
                                return false;
                            }
                        }
                );

                viewDialogPlus.setOnTouchListener(
                        new View.OnTouchListener() {
                            public boolean onTouch(View v, MotionEvent event) {
                                if( (event.getAction()== MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL)
                                        && mAutoIncrement ) {
                                    mAutoIncrement = false;
                                }
                                return false;
                            }
                        }
                );

                viewDialogMinus.setOnLongClickListener(
                        new View.OnLongClickListener() {
                            public boolean onLongClick(View arg0) {
                                mAutoDecrement = true;
                                repeatUpdateHandler.post(RptUpdater);
                                return false;
                            }
                        }
                );

                viewDialogMinus.setOnTouchListener(
                        new View.OnTouchListener() {
                            public boolean onTouch(View v, MotionEvent event) {
                                if( (event.getAction()== MotionEvent.ACTION_UP ||event.getAction()==MotionEvent.ACTION_CANCEL)
                                        && mAutoDecrement ) {
                                    mAutoDecrement = false;
                                }
                                return false;
                            }
                        }
                );

                dialog.show();
            }
        });

        // Pulse maps to EXECUTION_CHANGE_STATE here, unlike the enabler dialog's 1; time is set
        // only by the sub-dialog's OK.
        radioSwitchExecution.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radioSwitchSelectExecutionWhile:
                        valueExecution = AppConstants.EXECUTION_WHILE;
                        break;
                    case R.id.radioSwitchSelectExecutionPulse:
                        valueExecution = AppConstants.EXECUTION_CHANGE_STATE;
                        break;
                }
            }
        });
    }

    /**
     * Overload taking the labels: the picked index becomes valueSwitch and its label fills the
     * field.
     */
    public void showDialogSwitch(final CharSequence[] items) {
        hideSoftInput();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                String selected = items[item].toString();

                valueSwitch = item;
                edtSelectSwitch.setText(selected);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private View txtSelectRemoteError;
    private EditText edtSelectRemoteName;
    private EditText edtSelectRemoteSwitch;

    /**
     * Filled from BjBLE.INSTANCE.RecIr() by the first capture, and the second capture fills ir2;
     * saveActionRemoteIR copies them into int arrays.
     */
    List<Integer> ir;

    private View viewRemoteStep1;
    private View viewRemoteStep2;
    private View viewRemoteStep3;
    private View viewRemoteStepREC;
    private View viewRemoteStepOK;

    /**
     * Steps of the remote dialog: step 1 shows the name and switch fields, step 2 the
     * instructions, REC is set while a capture runs, IR2 waits to start a second capture, and 4
     * shows the saved screen.
     */
    private final int REMOTE_STEP_1_CAMPOS = 0;
    private final int REMOTE_STEP_2_INSTRUCIONES = 1;
    private final int REMOTE_STEP_3_REC = 2;
    private final int REMOTE_STEP_IR2 = 3;
    private final int REMOTE_STEP_4_OK = 4;

    /**
     * Current step; it goes back to REMOTE_STEP_1_CAMPOS whenever the dialog closes or a capture
     * fails.
     */
    private int remote_dialog_state = REMOTE_STEP_1_CAMPOS;

    List<Integer> ir2;

    /**
     * Set by cancel, so a capture that then ends without data neither shows the failure snackbar
     * nor clicks cancel a second time.
     */
    private boolean recordingCancelled;

    /**
     * Builds the infrared recording dialog. The positive button drives remote_dialog_state
     * forward: fields, instructions, a capture, a second capture when valueSwitch is not 0, then
     * the saved screen whose OK closes it. autoDismiss(false) and cancelable(false) keep it open
     * across the steps, so only the handlers below dismiss it.
     */
    private void showDialogRemote(final BJAction actionInEdition) {

        valueName = "";
        valueSwitch = 0;
        recordingCancelled = false;

        ir = null;

        MaterialDialog dialog = new MaterialDialog.Builder(this)
        .title(getString(R.string.dialog_remote_title))
                        .customView(R.layout.dialog_select_remote, true)
                        .positiveText(R.string.save_button)
                        .negativeText(android.R.string.cancel)
                        .autoDismiss(false)
                        .cancelable(false)
                        .callback(new MaterialDialog.ButtonCallback() {

                            @Override
                            public void onPositive(final MaterialDialog dialog) {

                                hideSoftInput();

                                switch (remote_dialog_state) {
                                    case REMOTE_STEP_1_CAMPOS:
                                        // -1 is refused; any other switch index moves on to the
                                        // instructions, and the positive button becomes next.
                                        if (valueSwitch == -1) {
                                            Snackbar.make(listActions, R.string.error_invalid_values, Snackbar.LENGTH_SHORT).show();
                                        } else {
                                            dialog.setActionButton(DialogAction.POSITIVE, R.string.next_button);

                                            viewRemoteStep1.setVisibility(View.GONE);
                                            viewRemoteStep2.setVisibility(View.VISIBLE);

                                            remote_dialog_state = REMOTE_STEP_2_INSTRUCIONES;
                                        }

                                        break;
                                    case REMOTE_STEP_2_INSTRUCIONES:

                                        // Keeps the screen on while waiting for the infrared
                                        // capture; the capture's end clears it.
                                        ButtonDetailActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                        // Both buttons are hidden while the capture starts; the
                                        // timer task brings cancel back.
                                        dialog.getActionButton(DialogAction.POSITIVE).setVisibility(View.GONE);
                                        dialog.getActionButton(DialogAction.NEGATIVE).setVisibility(View.GONE);

                                        viewRemoteStep2.setVisibility(View.GONE);
                                        viewRemoteStep3.setVisibility(View.VISIBLE);

                                        // Two tasks run side by side on THREAD_POOL_EXECUTOR: a
                                        // 1.5 s timer that switches to the recording view, and the
                                        // blocking RecIr capture. With plain execute() they would
                                        // queue on one serial worker and the view would switch
                                        // only after the capture ended.
                                        new AsyncTask<Void, Void, Void>() {

                                            @Override
                                            protected Void doInBackground(Void... params) {
                                                try {
                                                    Thread.sleep(1500);
                                                } catch (Exception e) {

                                                }
                                                return null;
                                            }

                                            @Override
                                            protected void onPostExecute(Void aVoid) {
                                                // The view switches only if the dialog is still on
                                                // this step, so a capture that already finished or
                                                // failed is not overridden.
                                                if (remote_dialog_state == REMOTE_STEP_2_INSTRUCIONES) {
                                                    viewRemoteStep3.setVisibility(View.GONE);
                                                    viewRemoteStepREC.setVisibility(View.VISIBLE);
                                                    dialog.getActionButton(DialogAction.NEGATIVE).setVisibility(View.VISIBLE);
                                                    remote_dialog_state = REMOTE_STEP_3_REC;
                                                }
                                            }
                                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);

                                        new AsyncTask<Void, Void, Boolean>() {

                                            @Override
                                            protected Boolean doInBackground(Void... params) {
                                                // Without a BLE link the capture fails at once.
                                                if (isBleReady == false) {

                                                    return false;
                                                }

                                                // Cleared on the worker just before the capture
                                                // starts, so a cancel from an earlier run does not
                                                // silence this one.
                                                recordingCancelled = false;

                                                ir = null;

                                                // Blocks until BjBLE returns a capture or null.
                                                ir = BjBLE.INSTANCE.RecIr();

                                                if (ir == null) {

                                                    return false;
                                                }

                                                return true;
                                            }

                                            @Override
                                            protected void onPostExecute(Boolean result) {
                                                ButtonDetailActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                                if (result) {
                                                    // Switch 0 needs one capture and is saved now; any
                                                    // other index goes back to the instructions, ready
                                                    // for a second capture.
                                                    if (valueSwitch == 0) {
                                                        saveActionRemoteIR();
                                                        remote_dialog_state = REMOTE_STEP_4_OK;
                                                        dialog.setActionButton(DialogAction.POSITIVE, android.R.string.ok);
                                                        dialog.getActionButton(DialogAction.NEGATIVE).setVisibility(View.GONE);

                                                        viewRemoteStep3.setVisibility(View.GONE);
                                                        viewRemoteStepREC.setVisibility(View.GONE);

                                                        viewRemoteStepOK.setVisibility(View.VISIBLE);

                                                    } else {
                                                        dialog.setActionButton(DialogAction.POSITIVE, R.string.next_button);
                                                        dialog.setActionButton(DialogAction.NEGATIVE, R.string.cancel_label);
                                                        dialog.getActionButton(DialogAction.NEGATIVE).setVisibility(View.VISIBLE);

                                                        viewRemoteStep1.setVisibility(View.GONE);
                                                        viewRemoteStep2.setVisibility(View.VISIBLE);

                                                        viewRemoteStep3.setVisibility(View.GONE);
                                                        viewRemoteStepREC.setVisibility(View.GONE);
                                                        viewRemoteStepOK.setVisibility(View.GONE);

                                                        remote_dialog_state = REMOTE_STEP_IR2;
                                                    }
                                                } else {
                                                    // A failed capture returns to step 1 and, unless the
                                                    // user cancelled, shows the error and closes the
                                                    // dialog through the cancel handler.
                                                    remote_dialog_state = REMOTE_STEP_1_CAMPOS;

                                                    if (!recordingCancelled) {
                                                        Snackbar.make(listActions, R.string.error_recording_ir, Snackbar.LENGTH_SHORT).show();
                                                        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
                                                    }
                                                }
                                            }
                                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);

                                        break;
                                    // Same flow as the first capture, but into ir2; success saves
                                    // both captures.
                                    case REMOTE_STEP_IR2:
                                        ButtonDetailActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                        dialog.getActionButton(DialogAction.POSITIVE).setVisibility(View.GONE);
                                        dialog.getActionButton(DialogAction.NEGATIVE).setVisibility(View.GONE);

                                        viewRemoteStep2.setVisibility(View.GONE);
                                        viewRemoteStep3.setVisibility(View.VISIBLE);

                                        new AsyncTask<Void, Void, Void>() {

                                            @Override
                                            protected Void doInBackground(Void... params) {
                                                try {
                                                    Thread.sleep(1500);
                                                } catch (Exception e) {

                                                }
                                                return null;
                                            }

                                            @Override
                                            protected void onPostExecute(Void aVoid) {
                                                if (remote_dialog_state == REMOTE_STEP_IR2) {
                                                    viewRemoteStep3.setVisibility(View.GONE);
                                                    viewRemoteStepREC.setVisibility(View.VISIBLE);
                                                    dialog.getActionButton(DialogAction.NEGATIVE).setVisibility(View.VISIBLE);
                                                    remote_dialog_state = REMOTE_STEP_3_REC;
                                                }
                                            }
                                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);

                                        new AsyncTask<Void, Void, Boolean>() {

                                            @Override
                                            protected Boolean doInBackground(Void... params) {
                                                if (isBleReady == false) {

                                                    return false;
                                                }

                                                recordingCancelled = false;

                                                ir2 = null;

                                                ir2 = BjBLE.INSTANCE.RecIr();

                                                if (ir2 == null) {
                                                    return false;
                                                }
                                                return true;
                                            }

                                            @Override
                                            protected void onPostExecute(Boolean result){
                                                ButtonDetailActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                                if (result) {
                                                    saveActionRemoteIR();
                                                    remote_dialog_state = REMOTE_STEP_4_OK;
                                                    dialog.setActionButton(DialogAction.POSITIVE, android.R.string.ok);
                                                    dialog.getActionButton(DialogAction.NEGATIVE).setVisibility(View.GONE);

                                                    viewRemoteStep3.setVisibility(View.GONE);
                                                    viewRemoteStepREC.setVisibility(View.GONE);

                                                    viewRemoteStepOK.setVisibility(View.VISIBLE);

                                                } else {
                                                    remote_dialog_state = REMOTE_STEP_1_CAMPOS;

                                                    if (!recordingCancelled) {
                                                        Snackbar.make(listActions, R.string.error_recording_ir, Snackbar.LENGTH_SHORT).show();
                                                        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
                                                    }
                                                }
                                            }
                                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
                                        break;
                                    // Saved screen: OK closes the dialog and releases the slot.
                                    case REMOTE_STEP_4_OK:
                                        remote_dialog_state = REMOTE_STEP_1_CAMPOS;
                                        dialog.dismiss();
                                        actionInEditionPosition = -1;
                                        break;
                                }
                            }

                            // Copies ir, and ir2 when valueSwitch is 1, into int arrays and stores
                            // them on the action. A new action is inserted at the slot; an edit
                            // inserts a new row built from actionInEdition and deletes the old one
                            // only after that insert returns a positive id, so a failed insert
                            // keeps the old action, then the list is reloaded.
                            private void saveActionRemoteIR() {

                                BJAction action = new BJAction();
                                DBManager db = new DBManager(ButtonDetailActivity.this);

                                int[] ira = new int[ir.size()];

                                for (int i = 0; i < ira.length; i++) {
                                    ira[i] = ir.get(i);
                                }

                                int[] ira2 = null;

                                if (valueSwitch == 1) {
                                    ira2 = new int[ir2.size()];

                                    for (int i = 0; i < ira2.length; i++) {
                                        ira2[i] = ir2.get(i);
                                    }
                                }

                                try {
                                    if (actionInEdition == null) {
                                        action.setDisplayOrder(actionInEditionPosition);
                                        action.setDateCreated(Calendar.getInstance().getTimeInMillis());
                                        action.setIdParent(element.getId());
                                        action.setType(AppConstants.TYPE_ACTION_REMOTE);
                                        action.setName(valueName);
                                        action.setSwitcher(valueSwitch);
                                        action.setIr(ira);

                                        if (valueSwitch == 1) {
                                            action.setIr2(ira2);
                                        }

                                        int id = db.addAction(action);

                                        if (id > 0) {
                                            action.setId(id);
                                            element.getActions().add(action);
                                            initAdapter();
                                        }
                                    } else {
                                        BJAction action1 = new BJAction(actionInEdition);

                                        action1.setName(valueName);
                                        action1.setSwitcher(valueSwitch);
                                        action1.setIr(ira);

                                        if (valueSwitch == 1) {
                                            action1.setIr2(ira2);
                                        }

                                        int id = db.addAction(action1);

                                        if (id > 0) {
                                            action1.setId(id);
                                            db.deleteAction(actionInEdition);
                                            element.getActions().clear();
                                            element.setActions(db.readActionsByParent(element.getId()));

                                            initAdapter();
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e(AppConstants.TAG, "Error insert/update remote action: " + e.getMessage());
                                } finally {
                                    db.close();
                                }
                            }

                            // Marks the recording as cancelled first, so the capture task's
                            // failure path stays quiet, and asks BjBLE to stop a capture only
                            // while the dialog shows one running and the link is up.
                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                recordingCancelled = true;

                                if (remote_dialog_state == REMOTE_STEP_3_REC) {

                                    if (isBleReady) {

                                        BjBLE.INSTANCE.RecIrCancel();
                                    }
                                }

                                remote_dialog_state = REMOTE_STEP_1_CAMPOS;

                                actionInEditionPosition = -1;
                                dialog.dismiss();
                            }

                            @Override
                            public void onNeutral(MaterialDialog dialog) {
                                actionInEditionPosition = -1;
                                dialog.dismiss();
                            }
                        })
                        .build();

        initDialogRemoteListeners(dialog);

        // An edited action supplies the name and switch index; its switcher must be a valid index
        // into R.array.remote_switchers for the label lookup below.
        if (actionInEdition != null) {
            valueName = actionInEdition.getName();
            edtSelectRemoteName.setText(valueName);

            valueSwitch = actionInEdition.getSwitcher();
        }

        edtSelectRemoteSwitch.setText(getResources().getStringArray(R.array.remote_switchers)[valueSwitch]);

        // Without a BLE link the save button is hidden and the error text shown, so the dialog can
        // only be cancelled.
        if (isBleReady) {
            txtSelectRemoteError.setVisibility(View.GONE);
            dialog.getActionButton(DialogAction.POSITIVE).setVisibility(View.VISIBLE);
        } else {
            txtSelectRemoteError.setVisibility(View.VISIBLE);
            dialog.getActionButton(DialogAction.POSITIVE).setVisibility(View.GONE);
        }

        dialog.show();
    }

    /**
     * Binds the remote dialog's step views, error text and name and switch fields; the switch
     * field opens showDialogRemoteSwitch.
     */
    private void initDialogRemoteListeners(final MaterialDialog dialog) {
        viewRemoteStep1 = dialog.findViewById(R.id.viewRemoteStep1);
        viewRemoteStep2 = dialog.findViewById(R.id.viewRemoteStep2);
        viewRemoteStep3 = dialog.findViewById(R.id.viewRemoteStep3);
        viewRemoteStepREC = dialog.findViewById(R.id.viewRemoteStepREC);
        viewRemoteStepOK = dialog.findViewById(R.id.viewRemoteStepOK);
        txtSelectRemoteError = dialog.findViewById(R.id.txtSelectRemoteError);

        txtSelectRemoteError.setVisibility(View.GONE);

        edtSelectRemoteName = (EditText) dialog.findViewById(R.id.edtSelectRemoteName);
        edtSelectRemoteSwitch = (EditText) dialog.findViewById(R.id.edtSelectRemoteSwitch);

        edtSelectRemoteName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                valueName = s.toString();
            }
        });

        edtSelectRemoteSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogRemoteSwitch(getResources().getStringArray(R.array.remote_switchers));
            }
        });
    }

    /**
     * The picked index becomes valueSwitch, which step 1 and the save path both read.
     */
    public void showDialogRemoteSwitch(final CharSequence[] items) {

        hideSoftInput();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                String selected = items[item].toString();

                valueSwitch = item;
                edtSelectRemoteSwitch.setText(selected);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Hides the keyboard for each dialog name field that has been bound, before a picker list
     * opens.
     */
    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        if (edtSelectEnablerName != null) {
            imm.hideSoftInputFromWindow(edtSelectEnablerName.getWindowToken(), 0);
        }

        if (edtSelectSwitchName != null) {
            imm.hideSoftInputFromWindow(edtSelectSwitchName.getWindowToken(), 0);
        }

        if (edtSelectRemoteName != null) {
            imm.hideSoftInputFromWindow(edtSelectRemoteName.getWindowToken(), 0);
        }
    }


    /**
     * Formats milliseconds with one decimal of seconds, leaving out zero parts; the seconds suffix
     * comes from R.string.timer_value_seconds. 450 gives 0.4, 1500 gives 1.5, 2000 gives 2, 65300
     * gives 1min 5.3, 60500 gives 1min 0.5, each followed by the suffix, and 60050 gives just
     * 1min.
     */
    private String getFormatTime(int timeInMillis) {

        String response = "";

        if (timeInMillis < 1000) {
            //Less than a second
            //Time seconds decimals
            int decimal = timeInMillis/100;
            response = "0." + decimal + getString(R.string.timer_value_seconds);

        } else if (timeInMillis < 60000) {
            //Less than a minute
            int seconds = timeInMillis/1000;

            // Digits past the tenth are cut off, not rounded: 1590 gives 1.5.
            if (timeInMillis - (seconds * 1000) > 99) {
                //Time seconds decimals
                int decimal = (timeInMillis - (seconds * 1000))/100;
                response = seconds + "." + decimal + getString(R.string.timer_value_seconds);
            } else {
                response = seconds + getString(R.string.timer_value_seconds);
            }
        } else {
            //Minute value

            int minutes = timeInMillis/60000;

            if (timeInMillis - (minutes * 60000) > 999) {
                //There is seconds
                int seconds = (timeInMillis - (minutes * 60000))/1000;

                if (timeInMillis - (minutes * 60000) - (seconds * 1000) > 99) {

                    //There is decimals
                    int decimal = (timeInMillis - (minutes * 60000) - (seconds * 1000))/100;
                    response = minutes + "min " + seconds + "." + decimal + getString(R.string.timer_value_seconds);

                } else {

                    //There are not decimals
                    response = minutes + "min " + seconds + getString(R.string.timer_value_seconds);
                }
            } else {
                //There are not seconds or decimals

                if (timeInMillis - (minutes * 60000) > 99) {
                    //Time minutes decimals
                    int decimal = (timeInMillis - (minutes * 60000))/100;
                    response = minutes + "min 0." + decimal + getString(R.string.timer_value_seconds);
                } else {
                    response = minutes + "min";
                }
            }
        }
        return response;
    }

    /**
     * Copies src to dst in 1 KB chunks until read reports the end of the file, then closes both
     * streams.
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
     * Element id to image file path, filled by initImage and read by both loaders, which only
     * receive the view and the id.
     */
    private SparseArray<String> hshPaths = new SparseArray<>();
    /**
     * Built with the activity, so its thread starts when the activity is constructed and then
     * blocks on take() between requests, until onDestroy interrupts it.
     */
    private ImageLoaderQueue imgLoader = new ButtonDetailActivity.ImageLoaderQueue();

    /**
     * First loading stage: checks the cache off the UI thread; a hit is shown in onPostExecute,
     * while a miss hands the view to the loader queue. execute must be given the ImageView first
     * and the element id second.
     */
    class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {
        private int elementId;
        private ImageView view;

        private Bitmap bitmap = null;

        @Override
        protected Bitmap doInBackground(Object... params) {
            view = (ImageView) params[0];
            elementId = (int) params[1];

            try {
                bitmap = BJApplication.getInstance().getBitmapFromCache(hshPaths.get(elementId));

                if (bitmap == null) {
                    imgLoader.getQueue().add(view);
                } else {
                    BJApplication.getInstance().addBitmapToCache(hshPaths.get(elementId), bitmap);
                }
            } catch (OutOfMemoryError out) {
                out.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Sets the bitmap only if the view still carries the element id it was started for and
            // the task was not cancelled.
            if (view.getId() == elementId && bitmap != null && !this.isCancelled()) {
                view.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Background thread that takes views off a blocking queue one at a time, waits 100 ms and
     * starts an ImageLoader for each on the UI thread, where AsyncTask.execute is meant to be
     * called. Interruption ends the loop.
     */
    private class ImageLoaderQueue implements Runnable {

        private LinkedBlockingQueue<View> queue = new LinkedBlockingQueue<>();
        private Thread t;

        public ImageLoaderQueue() {
            // create the thread and run it
            t = new Thread(this);
            t.start();
        }

        @Override
        public void run() {
            while(true) {
                try {
                    final View view = queue.take();
                    // The id read now is the element id that initImage put on the view.
                    final int id = view.getId();

                    Thread.sleep(100);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ImageLoader loader = new ImageLoader();
                            loader.execute(view, id);
                        }
                    });

                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public LinkedBlockingQueue<View> getQueue() {
            return queue;
        }
    }

    /**
     * Second loading stage: checks the cache again, since the bitmap may have been added while the
     * view was queued, otherwise reads the file named in hshPaths through BitmapUtils.readBitmap
     * with 200 and 200 and caches any result. A read error is logged and the view keeps what it
     * showed.
     */
    private class ImageLoader extends AsyncTask <Object, String, Bitmap> {
        private int elementId;
        private ImageView view;
        private Bitmap bitmap = null;

        @Override
        protected Bitmap doInBackground(Object... parameters) {
            this.view = (ImageView)parameters[0];
            this.elementId = (int)parameters[1];

            bitmap = BJApplication.getInstance().getBitmapFromCache(hshPaths.get(elementId));

            if(bitmap == null){
                try {
                    bitmap = BitmapUtils.readBitmap(hshPaths.get(elementId), 200, 200);
                } catch (Exception e) {
                    Log.e(AppConstants.TAG, "Error getting bitmap", e);
                }

                if (bitmap != null) {
                    BJApplication.getInstance().addBitmapToCache(hshPaths.get(elementId), bitmap);
                } else {
                    Log.e(AppConstants.TAG, "No se ha podido cargar la imagen: " + hshPaths.get(elementId));
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if(view.getId() == elementId && bitmap != null && !this.isCancelled()) {
                view.setImageBitmap(bitmap);
            }
        }
    }
}
