/*
 * Shows one directory as a list backed by mFiles: a ".." row when the directory has a parent, then
 * its subfolders, then its files, with each group ordered by name ignoring case. openDir is the
 * one place where the current directory changes. It refills mFiles in place and notifies the
 * adapter, which was built on that same list. The hosting activity must implement
 * OnFragmentInteractionListener, which receives the chosen file's absolute path or the cancel tap.
 */
package net.rdrei.android.dirchooser;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Lists the folders and files of one directory, folders first. Tapping a folder opens it, the
 * ".." row goes up, and tapping a file hands its path to the activity.
 */
public class FileChooserFragment extends Fragment {

  private static final String ARG_INITIAL_DIR = "initial_dir";
  private static final String PARENT_DIR = "..";

  private OnFragmentInteractionListener mListener;
  /**
   * The adapter holds this very list object, so openDir must clear and refill it rather than
   * assign a new list.
   */
  private ArrayList<File> mFiles = new ArrayList<File>();
  private FileArrayAdapter mAdapter;
  private TextView mTxtCurrentDir;
  /**
   * The folder on screen; the ".." row is resolved against it, not against its own path.
   */
  private File mCurrentDir;

  /**
   * Implemented by the hosting activity.
   */
  public interface OnFragmentInteractionListener {
    void onSelectFile(String path);

    void onCancelChooser();
  }

  /**
   * A null or missing initialDir starts at the root of external storage.
   */
  public static FileChooserFragment newInstance(String initialDir) {
    FileChooserFragment fragment = new FileChooserFragment();
    Bundle args = new Bundle();
    // Kept in the fragment's arguments, so the fragment can be re-created with the same start
    // folder; null is stored as null.
    args.putString(ARG_INITIAL_DIR, initialDir);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Throws ClassCastException when the activity doesn't implement the listener, so a wrong host
    // fails at attach time.
    mListener = (OnFragmentInteractionListener) activity;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mListener = null;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_file_chooser, container, false);
    mTxtCurrentDir = (TextView) view.findViewById(R.id.txtCurrentDir);

    mAdapter = new FileArrayAdapter(getActivity(), R.layout.file_adapter, mFiles);
    ListView listFiles = (ListView) view.findViewById(R.id.listFiles);
    listFiles.setAdapter(mAdapter);
    listFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        File file = mFiles.get(position);
        // The ".." row is a File named ".." inside the current folder, so it is matched by name
        // and opens mCurrentDir's parent rather than being listed as a path.
        if (PARENT_DIR.equals(file.getName())) {
          openDir(mCurrentDir.getParentFile());
        } else if (file.isDirectory()) {
          openDir(file);
        } else {
          mListener.onSelectFile(file.getAbsolutePath());
        }
      }
    });

    view.findViewById(R.id.btnCancelChooser).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mListener.onCancelChooser();
      }
    });

    String initialDir = getArguments().getString(ARG_INITIAL_DIR);
    File dir = initialDir != null ? new File(initialDir) : null;
    // A missing path or one that names a file falls back as null does, so "/no/such/dir" opens the
    // external storage root.
    openDir(dir != null && dir.isDirectory() ? dir : Environment.getExternalStorageDirectory());
    return view;
  }

  private void openDir(File dir) {
    mCurrentDir = dir;
    mTxtCurrentDir.setText(dir.getAbsolutePath());

    mFiles.clear();
    // The filesystem root has no parent, so it gets no ".." row.
    if (dir.getParentFile() != null) {
      mFiles.add(new File(dir, PARENT_DIR));
    }
    // listFiles is null for a folder that can't be read, which then shows only "..".
    File[] files = dir.listFiles();
    if (files != null) {
      Arrays.sort(files, new Comparator<File>() {
        @Override
        public int compare(File a, File b) {
          // Folders sort before files and names compare ignoring case, so folder "b" comes before
          // file "A.txt", and "a.txt" comes before "B.txt".
          if (a.isDirectory() != b.isDirectory()) {
            return a.isDirectory() ? -1 : 1;
          }
          return a.getName().compareToIgnoreCase(b.getName());
        }
      });
      mFiles.addAll(Arrays.asList(files));
    }
    // Needed after every refill; without it the ListView keeps drawing the rows of the previous
    // folder.
    mAdapter.notifyDataSetChanged();
  }
}
