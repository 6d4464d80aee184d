/*
 * Lists five search modes and opens the activity for the chosen one. onCreate builds each row as a
 * map with a localized title, a subtitle and the fully qualified class name of the target
 * activity, then hands the list to SearchMenuAdapter. A tap looks up the row by position, resolves
 * the class by name and starts it, or shows a warning when the device is offline.
 */
package gov.talteren.dabus;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchMenuActivity extends SherlockActivity
{
	private ListView mListView;
	private SearchMenuAdapter mAdapter;

	/**
	 * Insertion order is display order, and the click position indexes this same list, so the
	 * adapter and the lookup stay aligned only while both use it unchanged.
	 */
	private ArrayList<HashMap<String, String>> mMenuArrayList = new ArrayList<HashMap<String, String>>();
	private CodeLib mCodeLib = new CodeLib(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The theme is set before super.onCreate so the layout inflates with it.
		setTheme(MainActivity.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_menu);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Get the ListView
		mListView = (ListView) findViewById(R.id.lst_menuList);
		
		// Set the item listener
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The clicked position is passed on as the index into mMenuArrayList.
				onItemClickTask(position);
			}
		});
		
		String xml_search_item_by_tapping;
		String xml_tap_on_map_to_find_stops;
        
		// Create a HashMap to store column values
		HashMap<String, String> tappingItem = new HashMap<String, String>();
		xml_search_item_by_tapping = getString(R.string.search_list_by_tapping);
		xml_tap_on_map_to_find_stops = getString(R.string.search_list_tap_on_map_to_find_stops);
		tappingItem.put("title", xml_search_item_by_tapping);
		tappingItem.put("subtitle", xml_tap_on_map_to_find_stops);
		// The target is stored as a string and resolved by reflection on tap, so it must match the
		// activity's fully qualified class name.
		tappingItem.put("class_name", "gov.talteren.dabus.SearchByTappingActivity");
		
		mMenuArrayList.add(tappingItem);
		
		String xml_search_item_by_stop_id;
		String xml_enter_stop_id_to_find_stop;
		
		// Create a HashMap to store column values
		HashMap<String, String> stopIdItem = new HashMap<String, String>();
		xml_search_item_by_stop_id = getString(R.string.search_list_by_stop_id);
		xml_enter_stop_id_to_find_stop = getString(R.string.search_list_enter_stop_id_to_find_stop);
		stopIdItem.put("title", xml_search_item_by_stop_id);
		stopIdItem.put("subtitle", xml_enter_stop_id_to_find_stop);
		stopIdItem.put("class_name", "gov.talteren.dabus.SearchByStopIdActivity");
		
		mMenuArrayList.add(stopIdItem);
		
		String xml_search_item_by_street_name;
		String xml_enter_partial_name_to_find_stops;
		
		// Create a HashMap to store column values
		HashMap<String, String> streetNameItem = new HashMap<String, String>();
		xml_search_item_by_street_name = getString(R.string.search_list_by_street_name);
		xml_enter_partial_name_to_find_stops = getString(R.string.search_list_enter_partial_street_name_to_find_stops);
		streetNameItem.put("title", xml_search_item_by_street_name);
		streetNameItem.put("subtitle", xml_enter_partial_name_to_find_stops);
		streetNameItem.put("class_name", "gov.talteren.dabus.SearchByStopStreetNameActivity");
		
		mMenuArrayList.add(streetNameItem);
		
		String xml_search_item_by_route_number;
		String xml_enter_route_number_to_find_stops;
		
		// Create a HashMap to store column values
		HashMap<String, String> routeNumberItem = new HashMap<String, String>();
		xml_search_item_by_route_number = getString(R.string.search_list_by_route_number);
		xml_enter_route_number_to_find_stops = getString(R.string.search_list_enter_route_number_to_find_stops);
		routeNumberItem.put("title", xml_search_item_by_route_number);
		routeNumberItem.put("subtitle", xml_enter_route_number_to_find_stops);
		routeNumberItem.put("class_name", "gov.talteren.dabus.SearchByRouteNumberActivity");
		
		mMenuArrayList.add(routeNumberItem);
		
		String xml_search_item_by_route_headsign;
		String xml_enter_headsign_to_find_stops;
		
		// Create a HashMap to store column values
		HashMap<String, String> headsignItem = new HashMap<String, String>();
		xml_search_item_by_route_headsign = getString(R.string.search_list_by_route_headsign);
		xml_enter_headsign_to_find_stops = getString(R.string.search_list_enter_headsign_to_find_stops);
		headsignItem.put("title", xml_search_item_by_route_headsign);
		headsignItem.put("subtitle", xml_enter_headsign_to_find_stops);
		headsignItem.put("class_name", "gov.talteren.dabus.SearchByRouteHeadsignActivity");
		
		mMenuArrayList.add(headsignItem);
		
		// The adapter receives the same list that onItemClickTask reads from.
		mAdapter = new SearchMenuAdapter(this, mMenuArrayList);
		mListView.setAdapter(mAdapter);
	}
	
	public void onItemClickTask(int position)
	{			
		// Nothing is opened while offline; the warning uses the menu screen's title and an OK
		// label.
		if (!mCodeLib.isOnline())
		{
			String xml_title = getString(R.string.title_activity_search_menu);
			String xml_ok = getString(R.string.ok);
			
			mCodeLib.showWarning(xml_title, R.string.network_is_not_online, xml_ok);
		}
		else
		{
			// Position maps straight into the list because the adapter shows its rows in the same
			// order.
			HashMap<String, String> valueHashMap = mMenuArrayList.get(position);	
			String class_name = valueHashMap.get("class_name");
			
			Intent i = null;
			try 
			{
				// Class.forName needs the fully qualified name stored in the row's class_name
				// entry.
				i = new Intent(this, Class.forName(class_name));
			} 
			catch (ClassNotFoundException e) 
			{
				e.printStackTrace();
			}
			
			startActivity(i);
			// Slide-left on the way forward pairs with the slide-right used in onBackPressed.
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		}
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
	}
	
	@Override
	public void onBackPressed()
	{
	    super.onBackPressed();

		overridePendingTransition(R.anim.slide_right_out, R.anim.slide_right_in);
	}
	
	// ------------------- MENU -------------------
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getSupportMenuInflater().inflate(R.menu.activity_search_menu, menu);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean ret = false;

		switch (item.getItemId()) 
		{
		case android.R.id.home:

			// This ID represents the Home or Up button.
			Intent goMain = new Intent(this, MainActivity.class);
			// CLEAR_TOP finishes the screens above an existing MainActivity instead of creating
			// another one.
			goMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(goMain);
			
			ret = true;

			break;

		default:

			ret = super.onOptionsItemSelected(item);

			break;
		}

		return ret;
	}
}
