/*
 * Adapts a list of File objects for a list view, showing each entry's name with a folder or file
 * icon chosen by isDirectory. The adapter keeps the caller's list, and getCount and getItem read
 * it directly.
 */
package net.rdrei.android.dirchooser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class FileArrayAdapter extends ArrayAdapter<File> {

  /**
   * The same list instance handed to the superclass.
   */
  private ArrayList<File> mFiles;

  public FileArrayAdapter(Context context, int textViewResourceId,
      ArrayList<File> objects) {
    super(context, textViewResourceId, objects);
    mFiles = objects;
  }

  static class ViewHolder {
    public TextView txtFile;
    public ImageView imgFile;
  }

  @Override
  public int getCount() {
    return mFiles.size();
  }

  @Override
  public File getItem(int position) {
    return mFiles.get(position);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Inflates a fresh row on every call without using convertView; the holder set as the tag only
    // groups the two child views found below.
    ViewHolder holder = new ViewHolder();
    LayoutInflater inflater = LayoutInflater.from(getContext());
    // With a null root, the attach flag has no effect and the inflated row itself is returned.
    View rowView = inflater.inflate(R.layout.file_adapter, null,
        true);
    rowView.setTag(holder);
    holder.imgFile = (ImageView) rowView.findViewById(R.id.rowImage);
    holder.txtFile = (TextView) rowView.findViewById(R.id.rowText);

    File file = mFiles.get(position);
    holder.txtFile.setText(file.getName());
    if (file.isDirectory()) {
      holder.imgFile.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_folder));
    } else {
      holder.imgFile.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_file));
    }
    return rowView;
  }

}
