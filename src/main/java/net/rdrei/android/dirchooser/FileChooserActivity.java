/*
 * Hosts a FileChooserFragment and turns its callbacks into an activity result. A chosen path comes
 * back with result code 1 under the selected_file extra. Cancelling from the fragment or pressing
 * the action bar's up button returns RESULT_CANCELED. The starting directory comes from the
 * launching intent's extra and is handed to the fragment.
 */
package net.rdrei.android.dirchooser;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * Shows a file chooser
 */
public class FileChooserActivity extends Activity
    implements FileChooserFragment.OnFragmentInteractionListener {

  /**
   * Directory to start with
   */
  public static final String EXTRA_INITIAL_DIRECTORY =
      "initial_directory";
  /**
   * The result code sent upon choosing a file
   */
  public static final int RESULT_CODE_FILE_SELECTED = 1;

  /**
   * The path to the chosen file.
   */
  public static final String RESULT_SELECTED_FILE = "selected_file";


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setupActionBar();
    setContentView(R.layout.directory_chooser_activity);

    // Null when the launching intent carries no such extra; it is passed on unchanged to the
    // fragment.
    final String initialDir = getIntent().getStringExtra(EXTRA_INITIAL_DIRECTORY);

    // Runs only on first creation; after recreation the fragment manager restores the existing
    // fragment, and adding another would stack a second chooser.
    if (savedInstanceState == null) {
      final FragmentManager fm = getFragmentManager();
      final FileChooserFragment fragment = FileChooserFragment.newInstance(initialDir);
      final FragmentTransaction trans = fm.beginTransaction();
      trans.add(R.id.main, fragment).commit();
    }
  }

  /**
   * Set up the {@link android.app.ActionBar}.
   */
  void setupActionBar() {
    // getActionBar returns null under themes without an action bar, hence the check.
    ActionBar actionBar = getActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    boolean result;

    if (item.getItemId() == android.R.id.home) {
      /* If up button pressed, cancel chooser */
      setResult(RESULT_CANCELED);
      finish();
      result = true;
    } else {
      result = super.onOptionsItemSelected(item);
    }

    return result;
  }

  @Override
  public void onSelectFile(String path) {
    Intent data = new Intent();
    data.putExtra(RESULT_SELECTED_FILE, path);
    // The code 1 equals Activity.RESULT_FIRST_USER, not RESULT_OK (-1), so callers must compare
    // against RESULT_CODE_FILE_SELECTED.
    setResult(RESULT_CODE_FILE_SELECTED, data);
    finish();
  }

  @Override
  public void onCancelChooser() {
    setResult(RESULT_CANCELED);
    finish();
  }
}
