/*
 * Shows the saved favorite stops in a list, opens arrival options for a tapped stop, and deletes a
 * long-pressed stop after a yes/no dialog. onCreate loads the stops through FavoriteManager and
 * hands that list to FavoritesAdapter. The same list object is later edited in place, so a call to
 * notifyDataSetChanged is enough to redraw. A deletion updates both the saved map and this list,
 * which keeps the two in step. If nothing is saved, a warning dialog says so.
 */
package gov.talteren.dabus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;

public class FavoritesActivity extends SherlockActivity {

	private ListView mListView;
	private FavoritesAdapter mAdapter;
	private FavoriteManager mFavoriteManager;
	/**
	 * Shared with mAdapter, which reads its rows from this exact list, so change it in place
	 * rather than assigning a new one.
	 */
	private ArrayList<HashMap<String, String>> mStopArrayList;
	private CodeLib mCodeLib = new CodeLib(this);

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(MainActivity.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorites);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mListView = (ListView) findViewById(R.id.lst_favoriteList);
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onItemClickTask(position);
			}
		});

		mListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						doDeleteListItem(position);
						// Returning true consumes the long press, so it is not also delivered as a
						// normal item click.
						return true;
					}
				});

		// Load the saved favorite stops
		mFavoriteManager = new FavoriteManager(this);
		mStopArrayList = mFavoriteManager.getStopArrayList();
		mAdapter = new FavoritesAdapter(this, mStopArrayList);
		mListView.setAdapter(mAdapter);

		// Checked only once here; deleting the last stop later does not bring this warning back.
		if (mStopArrayList.size() == 0) {
			String xml_favorites = getString(R.string.favorites);
			String xml_no_favorite_saved = getString(R.string.favorites_txt_no_favorite_was_saved);
			String xml_ok = getString(R.string.ok);
			mCodeLib.showWarning(xml_favorites, xml_no_favorite_saved, xml_ok,
					true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater()
				.inflate(R.menu.activity_favorites, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// This is called when the Home (Up) button is pressed in the action
			// bar.
			Intent intent = new Intent(this, MainActivity.class);
			// CLEAR_TOP returns to an existing MainActivity in the back stack and finishes the
			// screens above it, instead of stacking another copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Plays the rightward slide, the reverse of the leftward slide used when a stop is opened.
		overridePendingTransition(R.anim.slide_right_out, R.anim.slide_right_in);
	}

	private void refreshList() {
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * position is final so the yes handler can still use it after this method returns;
	 * setCancelable(false) means the dialog closes only through yes or no.
	 */
	private void doDeleteListItem(final int position) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		String xml_delete_favorite = getString(R.string.favorites_txt_delete_favorite);
		String xml_are_you_sure = getString(R.string.favorites_txt_are_you_sure);
		alertDialogBuilder.setTitle(xml_delete_favorite);
		alertDialogBuilder.setMessage(xml_are_you_sure);
		alertDialogBuilder.setIcon(R.drawable.ic_dialog_delete);
		String xml_yes = getString(R.string.favorites_txt_yes);
		String xml_no = getString(R.string.favorites_txt_no);
		alertDialogBuilder
				.setCancelable(false)
				.setPositiveButton(xml_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Delete the item from the List
						deleteListItem(position);
						dialog.dismiss();
					}
				})
				.setNegativeButton(xml_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}

	/**
	 * Takes the code from the row's map and removes that key from the saved favorites, which
	 * rewrites the file. It then drops the same map object from the shared list and redraws.
	 * Example: the row at position 2 holding stop_code "1234" removes key 1234.
	 */
	public void deleteListItem(int position) {
		// Only safe way to remove an item is with the HashMap it contains
		HashMap<String, String> stopHashMap = mStopArrayList.get(position);
		String stop_code = stopHashMap.get("stop_code");
		// Remove from the saved favorites
		Integer intVal = Integer.parseInt(stop_code);
		mFavoriteManager.removeStop(intVal);
		mStopArrayList.remove(stopHashMap);
		refreshList();
	}

	private void onItemClickTask(int position) {
		// With no connection reported, only a warning appears and no screen opens.
		if (!mCodeLib.isOnline()) {
			String xml_title = getString(R.string.title_activity_favorites);
			String xml_ok = getString(R.string.ok);
			mCodeLib.showWarning(xml_title, R.string.network_is_not_online, xml_ok);
		} else {
			// Get the hashmap from that position
			HashMap<String, String> stopHashMap = mStopArrayList.get(position);
			// Passes the four stop fields as string extras; a field absent from the map is sent as
			// null.
			Bundle bundle = new Bundle();
			bundle.putString("stop_lat", stopHashMap.get("stop_lat"));
			bundle.putString("stop_lon", stopHashMap.get("stop_lon"));
			bundle.putString("stop_code", stopHashMap.get("stop_code"));
			bundle.putString("stop_name", stopHashMap.get("stop_name"));
			Intent i = new Intent(this, ArrivalOptionActivity.class);
			i.putExtras(bundle);
			startActivity(i);
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		}
	}

}
