package com.norsanex.bjcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.norsanex.bjcontrol.adapters.SearchElementsAdapter;
import com.norsanex.bjcontrol.constants.AppConstants;
import com.norsanex.bjcontrol.database.DBManager;
import com.norsanex.bjcontrol.model.BJElement;
import com.norsanex.bjcontrol.utils.FirstRun;

import net.rdrei.android.dirchooser.FileChooserActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImportActivityTest {

    @Test(timeout = 30000)
    public void importOfAnExportedZipListsItsElementsAndRestoresThem() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FirstRun.ImportDefaultContent(context);
        ArrayList<String> exported = titles();
        int exportedActions = actionCount();

        // Export from Settings; it ends by offering the zip to share.
        PreferenceActivity settings = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        ShadowActivity shadowSettings = shadowOf(settings);
        settings.findViewById(R.id.viewPreferenceExportLevels).performClick();
        while (shadowSettings.getNextStartedActivity() == null) {
            idle();
        }
        File zip = new File(Environment.getExternalStorageDirectory(), AppConstants.EXPORT_FOLDER).listFiles()[0];

        // A level and its buttons deleted after the export come back with the import.
        DBManager db = new DBManager(context);
        for (BJElement e : db.readLevelHome().getSubElements()) {
            if ("Bedroom".equals(e.getTitle())) {
                db.deleteElement(db.readElement(e.getId()));
            }
        }
        db.close();
        assertTrue(titles().size() < exported.size());

        settings.findViewById(R.id.viewPreferenceImportLevels).performClick();
        ImportActivity importer = Robolectric.buildActivity(ImportActivity.class,
                shadowSettings.getNextStartedActivity()).setup().get();
        Intent chooser = shadowOf(importer).getNextStartedActivityForResult().intent;
        assertEquals(FileChooserActivity.class.getName(), chooser.getComponent().getClassName());
        shadowOf(importer).receiveResult(chooser, FileChooserActivity.RESULT_CODE_FILE_SELECTED,
                new Intent().putExtra(FileChooserActivity.RESULT_SELECTED_FILE, zip.getPath()));

        ListView list = (ListView) importer.findViewById(R.id.listImport);
        while (list.getAdapter() == null) {
            idle();
        }
        SearchElementsAdapter adapter = (SearchElementsAdapter) list.getAdapter();
        ArrayList<String> listed = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            listed.add(adapter.getItem(i).getTitle());
        }
        Collections.sort(listed);
        assertEquals(exported, listed);

        importer.findViewById(R.id.btnImportConfirm).performClick();
        assertTrue(importer.isFinishing());
        assertEquals(exported, titles());
        assertEquals(exportedActions, actionCount());
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }

    private static ArrayList<String> titles() {
        DBManager db = new DBManager(RuntimeEnvironment.getApplication());
        ArrayList<String> titles = new ArrayList<String>();
        for (BJElement e : db.readElementsProperties()) {
            titles.add(e.getTitle());
        }
        db.close();
        Collections.sort(titles);
        return titles;
    }

    private static int actionCount() {
        DBManager db = new DBManager(RuntimeEnvironment.getApplication());
        int count = db.readActions().size();
        db.close();
        return count;
    }
}
