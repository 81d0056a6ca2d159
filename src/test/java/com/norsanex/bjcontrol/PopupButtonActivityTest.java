/*
 * Checks that choosing Wait in the action popup of the button editor stores a wait action under a
 * new button. A type-1 element is saved as the parent level and ButtonDetailActivity is opened for
 * slot 0 of it. The popup's result is passed back by hand before the wait dialog's OK is pressed.
 * The stored button is then read from the database through GridRun.read, going from the level to
 * its first sub-element.
 */
package com.norsanex.bjcontrol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.norsanex.bjcontrol.database.DBManager;
import com.norsanex.bjcontrol.model.BJElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PopupButtonActivityTest {

    @Test
    public void waitChosenInThePopupAddsAWaitAction() {
        // A new button in slot 0 of a level.
        BJElement level = new BJElement();
        level.setType(1);
        level.setTitle("Level");
        DBManager db = new DBManager(RuntimeEnvironment.getApplication());
        // addElement returns the new element's id, which the editor intent then passes as
        // idParent.
        int idLevel = db.addElement(level);
        db.close();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ButtonDetailActivity.class);
        intent.putExtra("idParent", idLevel);
        intent.putExtra("position", 0);
        intent.putExtra("color", "#3366CC");
        ButtonDetailActivity editor = Robolectric.buildActivity(ButtonDetailActivity.class, intent).setup().get();
        ShadowActivity shadowEditor = shadowOf(editor);

        editor.findViewById(R.id.btnAddAction).performClick();
        ShadowActivity.IntentForResult popupIntent = shadowEditor.getNextStartedActivityForResult();
        assertEquals(PopupButtonActivity.class.getName(), popupIntent.intent.getComponent().getClassName());

        PopupButtonActivity popup = Robolectric.buildActivity(PopupButtonActivity.class, popupIntent.intent).setup().get();
        popup.findViewById(R.id.btnPopupWait).performClick();
        shadowEditor.receiveResult(popupIntent.intent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        // Idles after receiveResult so the dialog opened by the result exists before
        // getLatestDialog is read.
        GridRun.idle();

        // The wait dialog opens; OK stores a wait action (type 5) under the button.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The button is read again by id after OK, so the assertions check what was written to the
        // database and not the editor's state.
        BJElement button = GridRun.read(GridRun.read(idLevel).getSubElements().get(0).getId());
        assertEquals(1, button.getActions().size());
        assertEquals(5, button.getActions().get(0).getType());
    }
}
