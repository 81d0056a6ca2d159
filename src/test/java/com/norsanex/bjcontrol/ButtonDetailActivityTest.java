package com.norsanex.bjcontrol;

import static com.norsanex.bjcontrol.BoxRun.dialog;
import static com.norsanex.bjcontrol.BoxRun.ok;
import static com.norsanex.bjcontrol.BoxRun.pick;
import static com.norsanex.bjcontrol.BoxRun.popupMenu;
import static com.norsanex.bjcontrol.BoxRun.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.norsanex.bjble.BjBLE;
import com.norsanex.bjcontrol.adapters.SearchElementsAdapter;
import com.norsanex.bjcontrol.database.DBManager;
import com.norsanex.bjcontrol.model.BJElement;
import com.norsanex.bjcontrol.utils.PreferenceUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ButtonDetailActivityTest {

    @After
    public void close() {
        BjBLE.INSTANCE.Close();
    }

    /** Adds an action of the kind the popup's button offers, up to the dialog that asks for it. */
    private MaterialDialog addAction(BoxRun run, ButtonDetailActivity editor, int kind) {
        editor.findViewById(R.id.btnAddAction).performClick();
        PopupButtonActivity popup = run.open(editor, PopupButtonActivity.class);
        popup.findViewById(kind).performClick();
        run.back(popup);
        return dialog();
    }

    @Test(timeout = 120000)
    public void newButtonGetsEveryKindOfActionAndPlaysThemOnTheBox() {
        BoxRun run = new BoxRun();
        MainActivity main = run.main.get();
        // The home holds display orders 0 to 3, so cell 4 is empty.
        ButtonDetailActivity editor = run.newButton(4);

        ((EditText) editor.findViewById(R.id.edtButton)).setText("Evening");
        editor.findViewById(R.id.viewButtonIcon).performClick();
        pick(0);
        GalleryActivity gallery = run.open(editor, GalleryActivity.class);
        ((GridView) gallery.findViewById(R.id.gridGallery)).performItemClick(null, 5, 0);
        run.back(gallery);
        shadowOf(editor).clickMenuItem(R.id.action_button_palette);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment colours = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("color_chooser");
        ((ViewGroup) colours.getDialog().findViewById(R.id.colorChooserGrid)).getChildAt(3).performClick();

        // A wait; an enabler: socket, selector B, "On"; a switch on output 2; a remote learned
        // from the box.
        MaterialDialog wait = addAction(run, editor, R.id.btnPopupWait);
        wait.findViewById(R.id.viewDialogPlus).performClick();
        ok(wait);
        MaterialDialog enabler = addAction(run, editor, R.id.btnPopupEnabler);
        enabler.findViewById(R.id.edtSelectEnablerDevice).performClick();
        pick(4);
        enabler.findViewById(R.id.edtSelectEnablerSelector).performClick();
        pick(1);
        enabler.findViewById(R.id.edtSelectEnablerFunction).performClick();
        pick(0);
        ok(enabler);
        MaterialDialog toggle = addAction(run, editor, R.id.btnPopupSwitch);
        toggle.findViewById(R.id.edtSelectSwitch).performClick();
        pick(1);
        ok(toggle);
        run.box.setLearnedSignal(new byte[]{5, 15, (byte) 240});
        final MaterialDialog remote = addAction(run, editor, R.id.btnPopupRemote);
        waitUntil(() -> BjBLE.INSTANCE.IsConnected());
        ok(remote);
        ok(remote);
        waitUntil(() -> remote.findViewById(R.id.viewRemoteStepOK).getVisibility() == View.VISIBLE);
        ok(remote);
        assertArrayEquals(new byte[]{0x01}, run.writes(0, 1).get(0));

        // The enabler moves to selector C, the remote goes up above the switch, the wait goes;
        // a test of the enabler sends its new code.
        final ListView actions = (ListView) editor.findViewById(R.id.viewActions);
        actions.performItemClick(actions.getChildAt(1), 1, 0);
        popupMenu(R.string.menu_edit);
        MaterialDialog edited = dialog();
        edited.findViewById(R.id.edtSelectEnablerSelector).performClick();
        pick(2);
        ok(edited);
        actions.getChildAt(3).findViewById(R.id.imgActionUp).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        actions.performItemClick(actions.getChildAt(0), 0, 0);
        popupMenu(R.string.menu_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> actions.getChildCount() == 3);
        actions.performItemClick(actions.getChildAt(0), 0, 0);
        popupMenu(R.string.menu_test);
        assertArrayEquals(new byte[]{0x55, 76}, run.writes(1, 1).get(0));
        // BjBLE drops codes sent while it still waits out this one.
        waitUntil(() -> !BjBLE.INSTANCE.isBusy);

        editor.onBackPressed();
        run.back(editor);
        BJElement button = BoxRun.read(BoxRun.read(editor.getIntent().getIntExtra("idParent", -1)).getSubElements().get(4).getId());
        assertEquals("Evening", button.getTitle());
        assertEquals("7", button.getImageName());
        assertEquals("#9C27B0", button.getBackgroundColor());

        // Back on the grid, a tap speaks the title and plays enabler, remote and switch in turn.
        run.toggleEditMode();
        PreferenceUtil.setTtsState(true);
        waitUntil(() -> main.getIsBleReady());
        run.cell(4).performClick();
        List<byte[]> played = run.writes(2, 6);
        assertArrayEquals(new byte[]{0x55, 76}, played.get(0));
        int appId = PreferenceUtil.getAppId();
        Collections.sort(button.getActions());
        int remoteId = button.getActions().get(1).getId();
        assertArrayEquals(new byte[]{0x03, (byte) (appId >> 8), (byte) appId, (byte) (remoteId >> 8), (byte) remoteId},
                played.get(1));
        // Stored without its first value, the signal 0F F0 runs as 4 ones and 8 zeros.
        byte[] packet = new byte[20];
        packet[0] = (byte) 0xCC;
        packet[1] = 4;
        packet[2] = 8;
        assertArrayEquals(packet, played.get(2));
        assertArrayEquals(new byte[]{(byte) 0xFF}, played.get(3));
        assertArrayEquals(new byte[]{0x11, 0x02}, played.get(4));
        assertArrayEquals(new byte[]{0x11, 0x00}, played.get(5));
        assertEquals("Evening", shadowOf(BJApplication.getInstance().getTTS()).getLastSpokenText());
    }

    @Test(timeout = 120000)
    public void loadButtonReplacesThisButtonWithACopyAndSearchShowsPictures() throws Exception {
        BoxRun run = new BoxRun();
        MainActivity main = run.main.get();
        // "Lamp on", in the Living room, has a photo of the user's own from an earlier day.
        File images = new File(main.getExternalFilesDir(null), "images");
        images.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(images, "photo.png"));
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        DBManager db = new DBManager(main);
        BJElement lampOn = db.readElement(db.readButtonsByFilter("Lamp on").get(0).getId());
        lampOn.setImageName("photo.png");
        db.updateElement(lampOn);
        db.close();

        // A new button "Fan" with a wait and no icon.
        ButtonDetailActivity fan = run.newButton(4);
        ((EditText) fan.findViewById(R.id.edtButton)).setText("Fan");
        ok(addAction(run, fan, R.id.btnPopupWait));
        fan.onBackPressed();
        run.back(fan);

        // "Light" (cell 3) loads "Fan".
        run.cell(3).performClick();
        popupMenu(R.string.menu_edit);
        ButtonDetailActivity light = run.open(main, ButtonDetailActivity.class);
        shadowOf(light).clickMenuItem(R.id.action_load_button);
        SearchActivity search = run.open(light, SearchActivity.class);
        final ListView list = (ListView) search.findViewById(R.id.listSearch);
        // The row of "Lamp on" shows the photo once it is read.
        waitUntil(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (BoxRun.find(row, TextView.class, "Lamp on") != null) {
                    Drawable icon = ((ImageView) BoxRun.find(row, ImageView.class, null)).getDrawable();
                    return ((BitmapDrawable) icon).getBitmap() != null;
                }
            }
            return false;
        });
        SearchElementsAdapter found = (SearchElementsAdapter) list.getAdapter();
        for (int i = 0; i < found.getCount(); i++) {
            if (found.getItem(i).getTitle().equals("Fan")) {
                list.performItemClick(null, i, 0);
            }
        }
        run.back(search);
        // Light is now a copy of Fan: its title, its wait and nothing of its own enabler.
        BJElement loaded = BoxRun.read(light.getIntent().getIntExtra("idElement", -1));
        assertEquals("Fan" + main.getString(R.string.copy_text), loaded.getTitle());
        assertEquals(1, loaded.getActions().size());
        assertEquals(5, loaded.getActions().get(0).getType());
    }
}
