/*
 * Lets the user search stored elements by text and returns the id of the one picked to the calling
 * activity. The launch flags "levels" and "buttons" choose which of three DBManager filter queries
 * runs, and levels wins when both are set. These flags and the current query text survive
 * recreation through the saved instance state. Every change or submit of the query starts a
 * background task that reads matches into the shared elements field, then loadElements either
 * swaps in a new adapter or shows the empty view. Tapping a row finishes with RESULT_OK and an
 * "elementId" extra, while Up finishes with RESULT_CANCELED.
 */
package com.norsanex.bjcontrol;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norsanex.bjcontrol.adapters.SearchElementsAdapter;
import com.norsanex.bjcontrol.constants.AppConstants;
import com.norsanex.bjcontrol.database.DBManager;
import com.norsanex.bjcontrol.model.BJElement;

import java.util.ArrayList;

public class SearchActivity extends AppCompatActivity implements
		SearchView.OnQueryTextListener {

	private SearchView mSearchView;
	private ListView listSearch;
	private View viewSearchEmpty;
	/**
	 * Read from the intent on first creation and from saved state afterwards; when this and
	 * searchButtons are both true, only the levels query runs.
	 */
	private boolean searchLevels = false;
	private boolean searchButtons = false;
	/**
	 * Query text passed to every filter query; it starts empty, so the first load in onCreate
	 * searches with an empty filter unless text was restored.
	 */
	private String textFilter = "";

	/**
	 * Written by the background task and read by loadElements after it; a query that throws leaves
	 * the previous contents in place, and loadElements shows those.
	 */
	private ArrayList<BJElement> elements;
	private SearchElementsAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		int color = getResources().getColor(R.color.bar_primary);

		// Setting colors for Action Bar
		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(getResources().getColor(R.color.bar_primary)));

		// Setting colors for Status Bar and Navigation Bar
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			// The status bar gets the action bar color darkened by scaling the HSV value to 80%,
			// so a value of 1.0 becomes 0.8 with hue and saturation unchanged; the navigation bar
			// keeps the plain color.
			int newColor = color;
			float[] hsv = new float[3];
			Color.colorToHSV(newColor, hsv);
			hsv[2] *= 0.8f; // value component
			newColor = Color.HSVToColor(hsv);
			window.setStatusBarColor(newColor);
			window.setNavigationBarColor(color);
		}

		getSupportActionBar().setTitle(getString(R.string.elements_title));

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// A fresh start takes the flags from the launching intent; a recreated activity restores
		// them, plus the query text, from onSaveInstanceState.
		if (savedInstanceState == null) {
			searchLevels = getIntent().getBooleanExtra("levels", false);
			searchButtons = getIntent().getBooleanExtra("buttons", false);
		} else {
			searchLevels = savedInstanceState.getBoolean("levels", false);
			searchButtons = savedInstanceState.getBoolean("buttons", false);
			textFilter = savedInstanceState.getString("textFilter", "");
		}

		viewSearchEmpty = findViewById(R.id.viewSearchEmpty);

		listSearch = (ListView) findViewById(R.id.listSearch);
		listSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent resultIntent = new Intent();
				// Position indexes into the list shown, which a query still running does not
				// touch.
				resultIntent.putExtra("elementId",
						((BJElement) parent.getItemAtPosition(position)).getId());
				setResult(RESULT_OK, resultIntent);
				finish();
			}
		});

		// Fills the list for the current filter before the user types anything.
		populateObjectList();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the adapter currently shown needs releasing here, since loadElements releases each
		// one it replaces.
		if (mAdapter != null)
			mAdapter.release();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putBoolean("levels", searchLevels);
		savedInstanceState.putBoolean("buttons", searchButtons);
		savedInstanceState.putString("textFilter", textFilter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_search, menu);
		MenuItem searchItem = menu.findItem(R.id.action_level_filter);
		mSearchView = (SearchView) searchItem.getActionView();
		mSearchView.setQueryHint(getString(R.string.search_hint));
		mSearchView.setOnQueryTextListener(this);
		// Opens the search field at once; setQuery with submit false puts the restored text back
		// without calling onQueryTextSubmit.
		mSearchView.setIconified(false);
		mSearchView.setQuery(textFilter, false);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
		case android.R.id.home:
			setResult(RESULT_CANCELED);
			finish();
			return true;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onQueryTextSubmit(String text) {
		textFilter = text;
		populateObjectList();

		// Returning false leaves the SearchView's default submit handling in place.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String text) {
		textFilter = text;
		// Each keystroke starts a new background query with the whole current text.
		populateObjectList();

		return false;
	}

	/**
	 * Runs the selected query off the UI thread and hands the result to loadElements from
	 * onPostExecute; both a query failure and a failure to start the task are only logged.
	 */
	protected void populateObjectList() {
		try {
			AsyncTask<Void, Void, Object> task = new AsyncTask<Void, Void, Object>() {
				@Override
				protected Object doInBackground(Void... params) {
					DBManager db = new DBManager(SearchActivity.this);
					try {
						// Branch order gives levels priority over buttons; with neither flag set,
						// all elements are searched.
						if (searchLevels)
							elements = db.readLevelsByFilter(textFilter);
						else if (searchButtons)
							elements = db.readButtonsByFilter(textFilter);
						else
							elements = db.readElementsByFilter(textFilter);
					} catch (Exception e) {
						Log.e(AppConstants.TAG, "Error search elements: " + e.getMessage());
					}
					return null;
				}

				@Override
				protected void onPostExecute(Object o) {
					super.onPostExecute(o);
					loadElements();
				}
			};
			task.execute((Void) null);

		} catch (Exception e) {
			Log.e(AppConstants.TAG, "Read elements error: " + e.getMessage());
		}
	}

	private void loadElements() {
		// A null or empty result shows the empty view and hides the list. Each non-empty result
		// gets a freshly built adapter, and the one it replaces is released.
		if (elements != null && elements.size() > 0) {
			if (mAdapter != null)
				mAdapter.release();
			mAdapter = new SearchElementsAdapter(SearchActivity.this,
					elements, false);
			// onPostExecute already runs on the UI thread, so runOnUiThread runs this at once.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					listSearch.setAdapter(mAdapter);
					viewSearchEmpty.setVisibility(View.GONE);
					listSearch.setVisibility(View.VISIBLE);
				}
			});
		} else {
			// The old adapter stays attached to the now hidden list; notifying it only refreshes
			// its rows.
			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					viewSearchEmpty.setVisibility(View.VISIBLE);
					if (listSearch != null)
						listSearch.setVisibility(View.GONE);
				}
			});
		}
	}
}
