package com.norsanex.bjcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.norsanex.bjcontrol.adapters.SearchElementsAdapter;
import com.norsanex.bjcontrol.constants.AppConstants;
import com.norsanex.bjcontrol.database.DBManager;
import com.norsanex.bjcontrol.model.BJAction;
import com.norsanex.bjcontrol.model.BJElement;
import com.norsanex.bjcontrol.model.BJExport;
import com.norsanex.bjcontrol.utils.FileUtils;
import com.norsanex.bjcontrol.utils.ImportUtil;

import net.rdrei.android.dirchooser.FileChooserActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * Opens the file chooser, reads the chosen zip through ImportUtil, lists the elements it holds and,
 * when the user confirms, replaces the database with them. Cancelling the chooser closes the screen.
 */
public class ImportActivity extends AppCompatActivity {

    private static final int REQUEST_SELECT_FILE = 1;

    private ArrayList<BJElement> elements;
    private ArrayList<BJAction> actions;
    private String importDir;
    private ListView listImport;
    private Button btnImportConfirm;

    /**
     * ImportUtil sends this once the zip is read, after it has handed over both lists. "dir" is
     * the folder the zip was unpacked into.
     */
    private BroadcastReceiver importReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            importDir = intent.getStringExtra("dir");
            listImport.setAdapter(new SearchElementsAdapter(ImportActivity.this, elements, true));
            btnImportConfirm.setEnabled(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import);

        getSupportActionBar().setTitle(R.string.import_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listImport = (ListView) findViewById(R.id.listImport);
        btnImportConfirm = (Button) findViewById(R.id.btnImportConfirm);
        btnImportConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                importElements();
            }
        });

        registerReceiver(importReceiver, new IntentFilter(AppConstants.IMPORT_ELEMENTS));

        // The chooser starts in the folder that export writes to.
        if (savedInstanceState == null) {
            Intent intent = new Intent(this, FileChooserActivity.class);
            intent.putExtra(FileChooserActivity.EXTRA_INITIAL_DIRECTORY,
                    Environment.getExternalStorageDirectory() + File.separator + AppConstants.EXPORT_FOLDER);
            startActivityForResult(intent, REQUEST_SELECT_FILE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(importReceiver);
        if (listImport.getAdapter() != null) ((SearchElementsAdapter) listImport.getAdapter()).release();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SELECT_FILE) {
            if (resultCode == FileChooserActivity.RESULT_CODE_FILE_SELECTED) {
                ImportUtil.importDataFromZip(data.getStringExtra(FileChooserActivity.RESULT_SELECTED_FILE), this);
            } else {
                finish();
            }
        }
    }

    /**
     * Called by ImportUtil on its worker thread.
     */
    public void setElements(ArrayList<BJElement> elements) {
        this.elements = elements;
    }

    /**
     * Called by ImportUtil on its worker thread.
     */
    public void setActions(ArrayList<BJAction> actions) {
        this.actions = actions;
    }

    /**
     * Replaces every element and action in the database with the imported ones. The pictures were
     * copied before the list was shown, so the unpacked folder is no longer needed.
     */
    private void importElements() {
        BJExport export = new BJExport();
        export.setElementList(elements);
        export.setActionList(actions);
        DBManager db = new DBManager(this);
        try {
            db.importData(export);
        } finally {
            db.close();
        }
        FileUtils.rmDir(new File(importDir));

        Toast.makeText(getApplicationContext(), R.string.import_done, Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        finish();
    }
}
