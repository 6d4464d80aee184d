/*
 * Builds a fixed menu of seven information entries and shows them with InfoAdapter. When an entry
 * is tapped and a connection is reported, it starts the activity that entry names. Each entry
 * holds a fully qualified activity class name, an icon, a title and, for web pages, a URL. On a
 * tap the entry is looked up by list position, its class name is resolved by reflection, and the
 * URL and title go to the new screen as extras. The order built in onCreate is both the on-screen
 * order and the position mapping used on tap.
 */
package gov.talteren.dabus;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

public class InfoActivity extends SherlockActivity {

	private ListView mListView;
	private InfoAdapter mAdapter;
	/**
	 * Index-aligned with the adapter's rows, because onItemClickTask finds entries by the clicked
	 * position.
	 */
	private ArrayList<DaBusMenuItem> mMenuArrayList;
	private CodeLib mCodeLib = new CodeLib(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(MainActivity.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// List View
		mListView = (ListView) findViewById(R.id.lst_infoList);
		// Click event for single list row
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onItemClickTask(position);
			}
		});

		// Entries are added in display order; adding, removing or reordering them changes which
		// position opens which screen.
		mMenuArrayList = new ArrayList<DaBusMenuItem>();
		DaBusMenuItem menuItem;

		// Info #1
		menuItem = new DaBusMenuItem();
		menuItem.setActivityClassName("gov.talteren.dabus.ServiceMenuActivity");
		menuItem.setIcon(R.drawable.ic_icon_alert);
		String xml_service_alerts = getString(R.string.info_list_service_alerts);
		menuItem.setTitle(xml_service_alerts);
		mMenuArrayList.add(menuItem);

		// Info #2
		menuItem = new DaBusMenuItem();
		// The web entries all use one browser activity and differ only in the URL and title sent
		// with them.
		menuItem.setActivityClassName("gov.talteren.dabus.WebBrowserActivity");
		menuItem.setUrl("http://203.0.113.10/tbi/BusFares/index.aspx");
		menuItem.setIcon(R.drawable.ic_icon_ticket);
		String xml_bus_fares = getString(R.string.info_list_bus_fares);
		menuItem.setTitle(xml_bus_fares);
		mMenuArrayList.add(menuItem);

		// Info #3
		menuItem = new DaBusMenuItem();
		menuItem.setActivityClassName("gov.talteren.dabus.WebBrowserActivity");
		menuItem.setUrl("http://203.0.113.10/tbi/BusHolidays/index.aspx");
		menuItem.setIcon(R.drawable.ic_icon_holidays);
		String xml_bus_holidays = getString(R.string.info_list_bus_holidays);
		menuItem.setTitle(xml_bus_holidays);
		mMenuArrayList.add(menuItem);

		// Info #4
		menuItem = new DaBusMenuItem();
		menuItem.setActivityClassName("gov.talteren.dabus.NewsMenuActivity");
		menuItem.setIcon(R.drawable.ic_icon_twitter);
		String xml_news_and_info = getString(R.string.info_list_news_and_information);
		menuItem.setTitle(xml_news_and_info);
		mMenuArrayList.add(menuItem);
		
		// Info #5
		menuItem = new DaBusMenuItem();
		menuItem.setActivityClassName("gov.talteren.dabus.VideoMenuActivity");
		menuItem.setIcon(R.drawable.ic_icon_tv);
		String xml_dabus_videos = getString(R.string.info_list_dabus_videos);
		menuItem.setTitle(xml_dabus_videos);
		mMenuArrayList.add(menuItem);		

		// Info #6
		menuItem = new DaBusMenuItem();
		menuItem.setActivityClassName("gov.talteren.dabus.WebBrowserActivity");
		menuItem.setUrl("http://203.0.113.10/tbi/FAQ/index.aspx");
		menuItem.setIcon(R.drawable.ic_icon_faq);
		String xml_faq = getString(R.string.info_list_faq);
		menuItem.setTitle(xml_faq);
		mMenuArrayList.add(menuItem);

		// Info #7
		menuItem = new DaBusMenuItem();
		menuItem.setActivityClassName("gov.talteren.dabus.AboutActivity");
		String xml_about = getString(R.string.info_list_about);
		menuItem.setIcon(R.drawable.ic_icon_about);
		menuItem.setTitle(xml_about);
		mMenuArrayList.add(menuItem);		

		mAdapter = new InfoAdapter(this, mMenuArrayList);
		mListView.setAdapter(mAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only a toast here; the tap handler checks the connection again before starting anything.
		if (!mCodeLib.isOnline()) {
			mCodeLib.toastMakeText("Network connection is not available.");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Reverse slide of the one played when an entry is opened.
		overridePendingTransition(R.anim.slide_right_out, R.anim.slide_right_in);
	}

	public void onItemClickTask(int position) {
		if (!mCodeLib.isOnline()) {
			mCodeLib.showWarning("Information", R.string.network_is_not_online,
					"OK");
		} else {
			DaBusMenuItem menuItem = mMenuArrayList.get(position);
			String className = menuItem.getActivityClassName();
			// An entry with no class name does nothing when tapped.
			if (className != null) {
				// Class.forName needs the fully qualified name, so the strings set in onCreate
				// must match a real class; a mismatch throws ClassNotFoundException, which is only
				// printed, and nothing opens.
				try {
					Bundle bundle = new Bundle();
					// url and title go into the bundle for every entry, web page or not.
					bundle.putString("url", menuItem.getUrl());
					bundle.putString("title", menuItem.getTitle());
					// using the canonical class name - very important
					Class myClass = Class.forName(className);
					// Send the url and title along with the Intent
					Intent i = new Intent(this, myClass);
					i.putExtras(bundle);
					startActivity(i);
					overridePendingTransition(R.anim.slide_left_in,
							R.anim.slide_left_out);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d("NearbyActivity.onCreateOptionsMenu", "start");
		getSupportMenuInflater().inflate(R.menu.activity_info, menu);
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
			// Same Up behaviour as the favorites screen: go back to an existing MainActivity
			// instead of stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
