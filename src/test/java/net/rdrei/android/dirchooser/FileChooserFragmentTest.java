/*
 * Opens FileChooserActivity on a temporary folder that holds a file and a subfolder, and checks
 * the order of the rows the list shows. A tap steps into the subfolder and a second tap picks the
 * zip inside it. The activity must then finish with RESULT_CODE_FILE_SELECTED and the file's
 * absolute path under RESULT_SELECTED_FILE.
 */
package net.rdrei.android.dirchooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileChooserFragmentTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void opensAFolderAndReturnsTheFileTapped() throws Exception {
    File start = tmp.newFolder("BJLive!");
    new File(start, "b.zip").createNewFile();
    File sub = new File(start, "old");
    sub.mkdir();
    File zip = new File(sub, "a.zip");
    zip.createNewFile();

    Intent intent = new Intent().putExtra(FileChooserActivity.EXTRA_INITIAL_DIRECTORY, start.getPath());
    FileChooserActivity activity = Robolectric.buildActivity(FileChooserActivity.class, intent).setup().get();
    ListView list = (ListView) activity.findViewById(R.id.listFiles);

    // "..", then folders, then files.
    assertEquals("[.., old, b.zip]", names(list));
    // Row 1 is the folder old, so this tap opens it and the list becomes .. and a.zip.
    list.performItemClick(null, 1, 0);
    assertEquals("[.., a.zip]", names(list));
    // Row 1 is now a.zip, which is a file, so this tap ends the chooser.
    list.performItemClick(null, 1, 0);

    assertTrue(activity.isFinishing());
    assertEquals(FileChooserActivity.RESULT_CODE_FILE_SELECTED, shadowOf(activity).getResultCode());
    assertEquals(zip.getAbsolutePath(),
        shadowOf(activity).getResultIntent().getStringExtra(FileChooserActivity.RESULT_SELECTED_FILE));
  }

  // The rows' texts, as the list shows them.
  private static String names(ListView list) {
    // Builds each row through the adapter with a null convertView and joins the texts the way
    // List.toString does, e.g. [.., old, b.zip].
    StringBuilder s = new StringBuilder("[");
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      View row = list.getAdapter().getView(i, null, list);
      s.append(i > 0 ? ", " : "").append(((TextView) row.findViewById(R.id.rowText)).getText());
    }
    return s.append("]").toString();
  }
}
