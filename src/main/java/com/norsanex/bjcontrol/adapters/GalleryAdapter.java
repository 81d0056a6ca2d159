/*
 * Shows a grid of drawable resource ids, each tinted with one color, and highlights the cell at
 * imagePosition in that color on a white background. getItem returns null and getItemId returns 0,
 * so callers must work from positions.
 */
package com.norsanex.bjcontrol.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.norsanex.bjcontrol.R;

public class GalleryAdapter extends BaseAdapter {

	private Context mContext;
	private int imagePosition;
	private final int[] Imageid;
	private int colorFilter;

	public GalleryAdapter(Context c, int[] Imageid, int colorFilter, int imagePosition) {
		mContext = c;
		this.Imageid = Imageid;
		this.colorFilter = colorFilter;
		this.imagePosition = imagePosition;
	}

	@Override
	public int getCount() {
		return Imageid.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View grid;

		if (convertView == null) {
			grid = inflater.inflate(R.layout.item_gallery, null);
		} else {
			grid = convertView;
		}

		ImageView imageView = (ImageView) grid.findViewById(R.id.grid_image);
		View viewItemGallery = grid.findViewById(R.id.viewItemGallery);

		Drawable mIcon = mContext.getResources().getDrawable(Imageid[position]);
		// A color of 0 means none was given, so the default tint is stored in the field and later
		// cells skip this lookup.
		if (colorFilter == 0)
			colorFilter = mContext.getResources().getColor(R.color.color_filter_default);
        // mutate keeps the tint from spreading to other users of the same drawable resource.
        mIcon.mutate().setColorFilter(colorFilter, PorterDuff.Mode.MULTIPLY);
        imageView.setImageDrawable(mIcon);

        // Highlight the selected image
        viewItemGallery.setBackgroundColor(position == imagePosition ? colorFilter :
			mContext.getResources().getColor(android.R.color.white));

		return grid;
	}
}
