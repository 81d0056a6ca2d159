package com.norsanex.bjcontrol;

import static com.norsanex.bjcontrol.GridRun.dialog;
import static com.norsanex.bjcontrol.GridRun.ok;
import static com.norsanex.bjcontrol.GridRun.pick;
import static com.norsanex.bjcontrol.GridRun.popup;
import static com.norsanex.bjcontrol.GridRun.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.norsanex.bjble.BjBLE;
import com.norsanex.bjcontrol.model.BJAction;
import com.norsanex.bjcontrol.model.BJElement;
import com.norsanex.bjcontrol.utils.PreferenceUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ButtonDetailActivityTest {

    @After
    public void close() {
        BjBLE.INSTANCE.Close();
    }

    /** Adds an action of the kind the popup's button offers, up to the dialog that asks for it. */
    private MaterialDialog addAction(GridRun run, ButtonDetailActivity editor, int kind) {
        editor.findViewById(R.id.btnAddAction).performClick();
        PopupButtonActivity popup = run.open(editor, PopupButtonActivity.class);
        popup.findViewById(kind).performClick();
        run.back(popup);
        return dialog();
    }

    @Test(timeout = 120000)
    public void newButtonGetsEveryKindOfActionAndPlaysThemOnTheBox() {
        GridRun run = GridRun.withPairedBox();
        MainActivity main = run.main;
        // The home holds display orders 0 to 3, so cell 4 is empty.
        GridRun.menu(main, R.id.action_edit);
        run.add(4, R.id.btnPopupButton);
        ButtonDetailActivity editor = run.open(main, ButtonDetailActivity.class);

        ((EditText) editor.findViewById(R.id.edtButton)).setText("Evening");
        editor.findViewById(R.id.viewButtonIcon).performClick();
        pick(0);
        GalleryActivity gallery = run.open(editor, GalleryActivity.class);
        ((GridView) gallery.findViewById(R.id.gridGallery)).performItemClick(null, 5, 0);
        run.back(gallery);
        GridRun.menu(editor, R.id.action_button_palette);
        GridRun.pickColour(editor, 3);

        // A wait; an enabler: socket, selector B, "On"; a switch on output 2; a remote learned
        // from the box.
        MaterialDialog wait = addAction(run, editor, R.id.btnPopupWait);
        wait.findViewById(R.id.viewDialogPlus).performClick();
        ok(wait);
        MaterialDialog enabler = addAction(run, editor, R.id.btnPopupEnabler);
        pick(enabler, R.id.edtSelectEnablerDevice, 4);
        pick(enabler, R.id.edtSelectEnablerSelector, 1);
        pick(enabler, R.id.edtSelectEnablerFunction, 0);
        ok(enabler);
        MaterialDialog toggle = addAction(run, editor, R.id.btnPopupSwitch);
        pick(toggle, R.id.edtSelectSwitch, 1);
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
        popup(R.id.action_context_edit);
        MaterialDialog edited = dialog();
        pick(edited, R.id.edtSelectEnablerSelector, 2);
        ok(edited);
        actions.getChildAt(3).findViewById(R.id.imgActionUp).performClick();
        GridRun.idle();
        actions.performItemClick(actions.getChildAt(0), 0, 0);
        popup(R.id.action_context_delete);
        GridRun.confirm();
        waitUntil(() -> actions.getChildCount() == 3);
        actions.performItemClick(actions.getChildAt(0), 0, 0);
        popup(R.id.action_context_demo);
        assertArrayEquals(new byte[]{0x55, 76}, run.writes(1, 1).get(0));
        // BjBLE drops codes sent while it still waits out this one.
        waitUntil(() -> !BjBLE.INSTANCE.isBusy);

        editor.onBackPressed();
        run.back(editor);
        BJElement button = GridRun.read(GridRun.read(editor.getIntent().getIntExtra("idParent", -1)).getSubElements().get(4).getId());
        assertEquals("Evening", button.getTitle());
        assertEquals("7", button.getImageName());
        assertEquals("#9C27B0", button.getBackgroundColor());

        // Back on the grid, a tap speaks the title and plays enabler, remote and switch in turn.
        GridRun.menu(main, R.id.action_edit);
        PreferenceUtil.setTtsState(true);
        waitUntil(() -> BjBLE.INSTANCE.IsConnected());
        run.cell(4).performClick();
        List<byte[]> played = run.writes(2, 6);
        assertArrayEquals(new byte[]{0x55, 76}, played.get(0));
        int appId = PreferenceUtil.getAppId();
        Collections.sort(button.getActions());
        int remoteId = button.getActions().get(1).getId();
        assertArrayEquals(new byte[]{0x03, (byte) (appId >> 8), (byte) appId, (byte) (remoteId >> 8), (byte) remoteId},
                played.get(1));
        // The signal 05 0F F0, read from each byte's lowest bit, runs as 1 one, 1 zero, 1 one,
        // 5 zeros, 4 ones, 8 zeros and 4 ones.
        byte[] packet = new byte[20];
        packet[0] = (byte) 0xCC;
        System.arraycopy(new byte[]{1, 1, 1, 5, 4, 8, 4}, 0, packet, 1, 7);
        assertArrayEquals(packet, played.get(2));
        assertArrayEquals(new byte[]{(byte) 0xFF}, played.get(3));
        assertArrayEquals(new byte[]{0x11, 0x02}, played.get(4));
        assertArrayEquals(new byte[]{0x11, 0x00}, played.get(5));
        assertEquals("Evening", shadowOf(BJApplication.getInstance().getTTS()).getLastSpokenText());
    }

    @Test(timeout = 120000)
    public void loadButtonReplacesThisButtonWithACopyAndSearchShowsPictures() throws Exception {
        GridRun run = GridRun.withPairedBox();
        MainActivity main = run.main;
        // "Lamp on", in the Living room, has a photo of the user's own from an earlier day.
        GridRun.picture(new File(main.getExternalFilesDir(null), "images"), "photo.png", 40);
        BJElement lampOn = GridRun.find("Lamp on");
        lampOn.setImageName("photo.png");
        GridRun.save(lampOn);

        // A new button "Fan" with a wait and no icon.
        GridRun.menu(main, R.id.action_edit);
        run.add(4, R.id.btnPopupButton);
        ButtonDetailActivity fan = run.open(main, ButtonDetailActivity.class);
        ((EditText) fan.findViewById(R.id.edtButton)).setText("Fan");
        ok(addAction(run, fan, R.id.btnPopupWait));
        fan.onBackPressed();
        run.back(fan);

        // "Light" (cell 3) loads "Fan".
        run.cell(3).performClick();
        popup(R.id.action_context_edit);
        ButtonDetailActivity light = run.open(main, ButtonDetailActivity.class);
        GridRun.menu(light, R.id.action_load_button);
        SearchActivity search = run.open(light, SearchActivity.class);
        final ListView list = (ListView) search.findViewById(R.id.listSearch);
        // The row of "Lamp on" shows the photo once it is read.
        waitUntil(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (GridRun.find(row, TextView.class, "Lamp on") != null) {
                    Drawable icon = ((ImageView) GridRun.find(row, ImageView.class, null)).getDrawable();
                    return ((BitmapDrawable) icon).getBitmap() != null;
                }
            }
            return false;
        });
        run.choose(search, "Fan");
        // Light is now a copy of Fan: its title, its wait and nothing of its own enabler.
        BJElement loaded = GridRun.read(light.getIntent().getIntExtra("idElement", -1));
        assertEquals("Fan" + main.getString(R.string.copy_text), loaded.getTitle());
        assertEquals(1, loaded.getActions().size());
        assertEquals(5, loaded.getActions().get(0).getType());
    }

    /** A new button's editor, opened on the home's empty cell 4 in edit mode. */
    private static ButtonDetailActivity newButton(GridRun run) {
        GridRun.menu(run.main, R.id.action_edit);
        run.add(4, R.id.btnPopupButton);
        return run.open(run.main, ButtonDetailActivity.class);
    }

    @Test(timeout = 60000)
    public void aTimedSwitchWithNoTimeIsRefusedAndSavedOnceRight() {
        GridRun run = new GridRun();
        ButtonDetailActivity editor = newButton(run);

        // The time dialog confirmed with no time set: nothing is saved, the dialog comes back.
        MaterialDialog toggle = addAction(run, editor, R.id.btnPopupSwitch);
        toggle.findViewById(R.id.radioSwitchSelectExecutionTime).performClick();
        ok(dialog());
        ok(toggle);
        assertTrue(GridRun.read(editor.element.getId()).getActions().isEmpty());
        MaterialDialog again = dialog();
        again.findViewById(R.id.radioSwitchSelectExecutionPulse).performClick();
        ok(again);

        List<BJAction> stored = GridRun.read(editor.element.getId()).getActions();
        assertEquals(1, stored.size());
        assertEquals(3, stored.get(0).getExecution());
        assertEquals(0, stored.get(0).getDisplayOrder());
    }

    @Test(timeout = 60000)
    public void aCancelledWaitOrPickerLeavesTheActionsOpenToTaps() {
        GridRun run = new GridRun();
        ButtonDetailActivity editor = newButton(run);
        ok(addAction(run, editor, R.id.btnPopupWait));
        ListView actions = (ListView) editor.findViewById(R.id.viewActions);

        addAction(run, editor, R.id.btnPopupWait).getActionButton(DialogAction.NEGATIVE).performClick();
        GridRun.idle();
        assertTrue(menuOpens(actions));

        editor.findViewById(R.id.btnAddAction).performClick();
        run.back(run.open(editor, PopupButtonActivity.class));
        assertTrue(menuOpens(actions));
    }

    /** Taps the first action and tells whether its menu came up. */
    private static boolean menuOpens(ListView actions) {
        PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        actions.performItemClick(actions.getChildAt(0), 0, 0);
        GridRun.idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != before;
    }
}
