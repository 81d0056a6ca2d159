/*
 * Robolectric tests of moving levels out of the app as a zip and back in through ImportActivity.
 * The first test gives "Light" a picture file and a remote action, then exports from the settings
 * screen and checks the share intent and the zip's entries. It then deletes the picture and the
 * "Bedroom" element, imports the zip through the file chooser and checks that titles, actions, IR
 * values and the picture file all come back. The second test feeds in a zip with no export.xml and
 * expects the error dialog. The titles() and actionCount() helpers open their own DBManager and
 * close it again.
 */
package com.norsanex.bjcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norsanex.bjcontrol.adapters.SearchElementsAdapter;
import com.norsanex.bjcontrol.constants.AppConstants;
import com.norsanex.bjcontrol.database.DBManager;
import com.norsanex.bjcontrol.model.BJAction;
import com.norsanex.bjcontrol.model.BJElement;

import net.rdrei.android.dirchooser.FileChooserActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImportActivityTest {

    /**
     * Folder the export writes its zip into; the second test also puts its own zip here, beside
     * where an exported one would go.
     */
    private final File exportDir = new File(Environment.getExternalStorageDirectory(), AppConstants.EXPORT_FOLDER);

    @Before
    public void mount() {
        // Runs before each test, so that the export and import code, which both use external
        // storage, find it reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test(timeout = 60000)
    public void exportedZipIsSharedAndItsImportRestoresElementsActionsAndPictures() throws Exception {
        final GridRun run = new GridRun();
        // The user gave "Light" a picture of their own.
        File photo = GridRun.picture(new File(run.main.getExternalFilesDir(null), AppConstants.IMAGES_FOLDER), "photo.png", 8);
        BJElement light = GridRun.find("Light");
        light.setImageName(photo.getName());
        GridRun.save(light);
        // and a remote learned from the box.
        BJAction remote = new BJAction();
        remote.setType(AppConstants.TYPE_ACTION_REMOTE);
        remote.setIdParent(light.getId());
        // The IR pattern is compared element by element after the import, so both order and values
        // have to survive the round trip.
        remote.setIr(new int[]{7, 5, 6});
        DBManager db = new DBManager(run.main);
        db.addAction(remote);
        // Sorted titles and the action count taken before the export are the expected state after
        // the import, so the import must bring back exactly these, with no losses and no
        // duplicates.
        ArrayList<String> exported = titles();
        int exportedActions = actionCount();

        PreferenceActivity settings = run.openSettings();
        ShadowActivity shadowSettings = shadowOf(settings);
        settings.findViewById(R.id.viewPreferenceExportLevels).performClick();
        // The share chooser is not necessarily started at once after the click, so this polls
        // until one has been started.
        GridRun.waitUntil(() -> shadowSettings.peekNextStartedActivity() != null);
        Intent chooser = shadowSettings.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // EXTRA_STREAM carries a file Uri; its path is the zip on disk.
        File zip = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(exportDir, zip.getParentFile());
        // The name must be "Control-", eight digits, a dash, six digits and ".zip", for example
        // Control-12345678-123456.zip.
        assertTrue(zip.getName().matches("Control-\\d{8}-\\d{6}\\.zip"));
        ZipFile zipFile = new ZipFile(zip);
        assertNotNull(zipFile.getEntry("export.xml"));
        // The user's picture has to travel inside the zip under the images export folder, or the
        // import could not restore the deleted file.
        assertNotNull(zipFile.getEntry(AppConstants.IMAGES_EXPORT_FOLDER + "/photo.png"));
        zipFile.close();

        // After the export the picture and a level with its buttons are lost.
        photo.delete();
        db.deleteElement(GridRun.find("Bedroom"));
        db.close();
        // The deletion must drop at least one title, so that the later equality proves the import
        // put it back.
        assertTrue(titles().size() < exported.size());

        settings.findViewById(R.id.viewPreferenceImportLevels).performClick();
        ImportActivity importer = run.open(settings, ImportActivity.class);
        choose(run, importer, zip);
        ListView list = (ListView) importer.findViewById(R.id.listImport);
        // The adapter is set only once the chosen zip has been read, so this polls for it.
        GridRun.waitUntil(() -> list.getAdapter() != null);
        SearchElementsAdapter adapter = (SearchElementsAdapter) list.getAdapter();
        ArrayList<String> listed = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            listed.add(adapter.getItem(i).getTitle());
        }
        // Sorted because titles() is sorted too, so the order the importer lists them in does not
        // matter.
        Collections.sort(listed);
        assertEquals(exported, listed);

        importer.findViewById(R.id.btnImportConfirm).performClick();
        assertTrue(importer.isFinishing());
        assertEquals(exported, titles());
        assertEquals(exportedActions, actionCount());
        assertTrue(photo.exists());
        db = new DBManager(run.main);
        int[] ir = null;
        // Only one remote action was added, so the loop ends with that one's pattern; if none is
        // found, ir stays null and the assert fails.
        for (BJAction action : db.readActions()) {
            if (action.getType() == AppConstants.TYPE_ACTION_REMOTE) {
                ir = action.getIr();
            }
        }
        db.close();
        assertArrayEquals(new int[]{7, 5, 6}, ir);

        run.back(importer);
        settings.onBackPressed();
        run.back(settings);
        // The cell shows the picture itself (8 px wide; a missing file would give a made-up one).
        int lightId = GridRun.find("Light").getId();
        // width() gives -1 for anything other than a bitmap, so this keeps waiting until the 8 px
        // bitmap from the restored file is shown.
        GridRun.waitUntil(() -> width(((ImageView) run.cell("Light").findViewById(lightId)).getDrawable()) == 8);
    }

    @Test(timeout = 60000)
    public void zipWithoutExportXmlGivesTheImportErrorDialog() throws Exception {
        // The folder may not exist yet because nothing has been exported in this test.
        exportDir.mkdirs();
        File zip = new File(exportDir, "other.zip");
        // A valid zip whose only entry is notes.txt, so only the missing export.xml can make the
        // import fail.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("notes.txt"));
        out.write('x');
        out.close();

        GridRun run = new GridRun();
        PreferenceActivity settings = run.openSettings();
        settings.findViewById(R.id.viewPreferenceImportLevels).performClick();
        ImportActivity importer = run.open(settings, ImportActivity.class);
        choose(run, importer, zip);
        String message = importer.getString(R.string.msg_import_error_file);
        // Polls the newest alert dialog until it shows the import file error text.
        GridRun.waitUntil(() -> message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        GridRun.confirm();
        // Confirming the error dialog ends the importer.
        assertTrue(importer.isFinishing());
    }

    // Taps the zip in the file chooser that the importer opens, and hands the choice back.
    private static void choose(GridRun run, ImportActivity importer, File zip) {
        FileChooserActivity chooser = run.open(importer, FileChooserActivity.class);
        ListView files = (ListView) chooser.findViewById(net.rdrei.android.dirchooser.R.id.listFiles);
        // Builds each row view and matches its text against the zip's file name. If no row
        // matches, nothing is clicked and the isFinishing assert below fails.
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            TextView name = (TextView) files.getAdapter().getView(i, null, files).findViewById(net.rdrei.android.dirchooser.R.id.rowText);
            if (zip.getName().equals(name.getText().toString())) {
                files.performItemClick(null, i, 0);
            }
        }
        assertTrue(chooser.isFinishing());
        run.back(chooser);
    }

    private static int width(Drawable drawable) {
        // Width of the shown bitmap, or -1 if the drawable is not a BitmapDrawable.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : -1;
    }

    private static ArrayList<String> titles() {
        // Uses the application context, so it works whichever activity is in front; the titles
        // come back sorted for order-free comparison.
        DBManager db = new DBManager(BJApplication.getInstance());
        ArrayList<String> titles = new ArrayList<String>();
        for (BJElement e : db.readElementsProperties()) {
            titles.add(e.getTitle());
        }
        db.close();
        Collections.sort(titles);
        return titles;
    }

    private static int actionCount() {
        DBManager db = new DBManager(BJApplication.getInstance());
        int count = db.readActions().size();
        db.close();
        return count;
    }
}
