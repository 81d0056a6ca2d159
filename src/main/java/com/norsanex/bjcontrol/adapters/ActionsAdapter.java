/*
 * Shows a list of actions with an icon chosen by action type, plus up and down arrows that reorder
 * them. An arrow handler swaps the displayOrder values of two neighbouring items, writes both
 * through DBManager, then sorts the shared list with BJAction's natural ordering and redraws. The
 * list passed to the constructor is the one edited and sorted in place. The menu icon shows only
 * when the adapter was built in edit mode.
 */
package com.norsanex.bjcontrol.adapters;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsanex.bjcontrol.R;
import com.norsanex.bjcontrol.constants.AppConstants;
import com.norsanex.bjcontrol.database.DBManager;
import com.norsanex.bjcontrol.model.BJAction;

import java.util.ArrayList;
import java.util.Collections;

public class ActionsAdapter extends ArrayAdapter<BJAction> {

	/**
	 * Same list handed to the superclass; the arrow handlers change and sort it directly.
	 */
	ArrayList<BJAction> actions;
	private Activity context;
	private boolean isInEdition;

	public ActionsAdapter(Activity context, int textViewResourceId,
			ArrayList<BJAction> actions, boolean isInEdition) {
		super(context, textViewResourceId, actions);

		this.actions = actions;
		this.context = context;
		this.isInEdition = isInEdition;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder holder;
		// Rows are reused through a ViewHolder kept in the tag, but every view lookup below still
		// runs on each call.
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			holder = new ViewHolder();

			rowView = inflater.inflate(R.layout.item_action, null, true);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		holder.txtActionName = (TextView) rowView
				.findViewById(R.id.txtActionName);
		holder.txtActionSubname = (TextView) rowView
				.findViewById(R.id.txtActionSubname);
		holder.viewItemAction = rowView
				.findViewById(R.id.viewItemAction);
		holder.imgActionIcon = (ImageView) rowView
				.findViewById(R.id.imgActionIcon);
		holder.imgActionMenu = (ImageView) rowView
				.findViewById(R.id.imgActionMenu);
		holder.imgActionUp = (ImageView) rowView
				.findViewById(R.id.imgActionUp);
		holder.imgActionDown = (ImageView) rowView
				.findViewById(R.id.imgActionDown);


		BJAction action = getItem(position);

		// INVISIBLE rather than GONE keeps the space of the menu icon in both modes.
		if (isInEdition)
			holder.imgActionMenu.setVisibility(View.VISIBLE);
		else
			holder.imgActionMenu.setVisibility(View.INVISIBLE);

		holder.txtActionName.setText(action.getName());

		// Icon by action type
		switch (action.getType()) {
		case AppConstants.TYPE_ACTION_WAIT:
			holder.imgActionIcon.setImageDrawable(getContext().getResources()
					.getDrawable(R.drawable.ic_action_wait));
			break;

		case AppConstants.TYPE_ACTION_REMOTE:
			holder.imgActionIcon.setImageDrawable(getContext().getResources()
					.getDrawable(R.drawable.ic_action_remote));
			break;

		case AppConstants.TYPE_ACTION_ENABLER:
			holder.imgActionIcon.setImageDrawable(getContext().getResources()
					.getDrawable(R.drawable.ic_action_enabler));
			break;

		case AppConstants.TYPE_ACTION_SWITCH:
			holder.imgActionIcon.setImageDrawable(getContext().getResources()
					.getDrawable(R.drawable.ic_action_switch));
			break;

		default:
			break;
		}

		holder.imgActionDown.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Moving down needs a next row: with 5 items, position 4 fails 5 > 5 and does
				// nothing, while position 1 gives orders 2 and 1 to items 1 and 2.
				if (getCount() > (position + 1)) {
					actions.get(position).setDisplayOrder(position + 1);
					actions.get(position + 1).setDisplayOrder(position);

					// Both rows are written before sorting; if a write fails it is logged and the
					// in-memory swap and sort still happen.
					DBManager db = new DBManager(getContext());
					try {
						db.updateAction(actions.get(position));
						db.updateAction(actions.get(position + 1));
					} catch (Exception e) {
						Log.e(AppConstants.TAG,
								"Error update display order action: " + e.getMessage());
					} finally {
						db.close();
					}

					Collections.sort(actions);
					notifyDataSetChanged();
				}
			}
		});

		holder.imgActionUp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The top row cannot move up; any other row swaps orders with the row above, the
				// same way as moving down.
				if (position != 0) {
					actions.get(position).setDisplayOrder(position - 1);
					actions.get(position - 1).setDisplayOrder(position);

					DBManager db = new DBManager(getContext());
					try {
						db.updateAction(actions.get(position));
						db.updateAction(actions.get(position - 1));
					} catch (Exception e) {
						Log.e(AppConstants.TAG,
								"Error update display order action: " + e.getMessage());
					} finally {
						db.close();
					}

					Collections.sort(actions);
					notifyDataSetChanged();
				}
			}
		});

		return rowView;
	}

	static class ViewHolder {
		public TextView txtActionName;
		public TextView txtActionSubname;
		public View viewItemAction;
		public ImageView imgActionIcon;
		public ImageView imgActionMenu;
		public ImageView imgActionUp;
		public ImageView imgActionDown;
	}
}
