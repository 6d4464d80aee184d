/*
 * Offers the two arrival views for one stop, real-time and scheduled, plus a button that saves the
 * stop to favorites. onCreate reads the stop from the intent extras, shows it in the header,
 * builds a two-item menu list for ArrivalOptionAdapter and wires up the button. Pressing the
 * button first fires an image burst in ImageGamePanel from the touch listener; the click listener
 * then saves the stop. A menu tap checks the network, then opens the screen chosen by row position
 * and passes it the stop fields.
 */
package gov.talteren.dabus;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

import gov.talteren.image.particles.ImageGamePanel;

import java.util.ArrayList;
import java.util.HashMap;

public class ArrivalOptionActivity extends SherlockActivity {

	private ListView m_lst_optionList;
	private CodeLib mCodeLib = new CodeLib(this);
	private Bundle mStopBundle;
	private ArrivalOptionAdapter mAdapter;
	private ArrayList<DaBusMenuItem> mMenuArrayList;
	private Button mFavoriteButton;
	private ImageGamePanel mGamePanel;
	private TextView m_txt_header;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(MainActivity.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_arrival_option);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		//Explosions of images for the button
		mGamePanel = (ImageGamePanel) findViewById(R.id.main_game_panel);
	
		mStopBundle = this.getIntent().getExtras(); 

		//Favorite
		mFavoriteButton = (Button)findViewById(R.id.btn_favorites);
		mFavoriteButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				addToFavorites(mStopBundle);		
			}
		});

		//Explosion Button
		mFavoriteButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == android.view.MotionEvent.ACTION_DOWN){
					int mouseX = (int) event.getX();
					int mouseY = (int) event.getY();
					int x = 0;
					int y = 0;
					int[] locArray = new int[2];
					mFavoriteButton.getLocationOnScreen(locArray); //Upper left screen pixel
					x = locArray[0]; //Left Upper corner is not zero
					y = locArray[1]; //Left Upper corner is not zero
					int h = mFavoriteButton.getHeight(); 
					// Turns the touch point into screen coordinates with fixed offsets; for
					// example, a button with its top-left at 100,800, height 50 and a touch at
					// 20,10 gives x = 100+20-10 = 110 and y = 800-50-60+10 = 700.
					x = x + mouseX  - 10;
					y = y - h - 60 + mouseY;
					mGamePanel.explose(x, y);

				}

				// Returning false leaves the event unconsumed, so the button still gets its click
				// and addToFavorites runs.
				return false;
			}
		});

		//Header
		m_txt_header = (TextView)findViewById(R.id.txt_header);
		m_txt_header.setTextColor(Color.BLACK);
		String stopLabel = getString(R.string.stop) + " ";		
		// Two-line header: the stop label and code, then the stop name.
		m_txt_header.setText(stopLabel + mStopBundle.getString("stop_code") + "\n" + mStopBundle.getString("stop_name"));

		//Real-Time Arrivals and Scheduled Arrivals
		m_lst_optionList = (ListView)findViewById(R.id.lst_optionList);
		m_lst_optionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				onItemClickTask(position);
			}
		});

		// The menu array
		mMenuArrayList = new ArrayList<DaBusMenuItem>();
		
		// Real-Time Arrivals item
		DaBusMenuItem realTimeItem = new DaBusMenuItem();
		// onItemClickTask does not read this class name and picks the target by position, so the
		// order of the two adds decides which row opens which screen.
		realTimeItem.setActivityClassName("gov.talteren.dabus.ArrivalsActivity");
		realTimeItem.setIcon(R.drawable.ic_icon_clock);
		String realTimeTitle = getString(R.string.arrival_list_real_time_arrivals);
		String realTimeSubtitle = getString(R.string.arrival_list_gps_estimated_real_time_arrivals);
		realTimeItem.setTitle(realTimeTitle);
		realTimeItem.setSubtitle(realTimeSubtitle);
		mMenuArrayList.add(realTimeItem);
		
		// Scheduled Arrivals item
		DaBusMenuItem scheduledItem = new DaBusMenuItem();
		scheduledItem.setActivityClassName("gov.talteren.dabus.ArrivalsActivity");
		scheduledItem.setIcon(R.drawable.ic_icon_calendar);
		String scheduledTitle = getString(R.string.arrival_list_scheduled_arrivals);
		String scheduledSubtitle = getString(R.string.arrival_list_published_bus_schedule);
		scheduledItem.setTitle(scheduledTitle);
		scheduledItem.setSubtitle(scheduledSubtitle);
		mMenuArrayList.add(scheduledItem);

		//Add ArrayList in to the adapter
		mAdapter = new ArrivalOptionAdapter(this, mMenuArrayList); 

		//Set the adapter to the ListView
		m_lst_optionList.setAdapter(mAdapter);
	}
	
	private void onItemClickTask(int position){
		//Check to make sure there is an Internet connection
		if(mCodeLib.isOnline() == false){
			String titleText = getString(R.string.title_activity_arrival_option);
			String okText = getString(R.string.ok);
			mCodeLib.showWarning(titleText, R.string.network_is_not_online, okText);
		} else{

			//Create a bundle to pass in
			Bundle bundle = new Bundle();
			bundle.putString("stop_lat", mStopBundle.getString("stop_lat"));
			bundle.putString("stop_lon", mStopBundle.getString("stop_lon"));
			bundle.putString("stop_code", mStopBundle.getString("stop_code"));
			bundle.putString("stop_name", mStopBundle.getString("stop_name"));
			
			//Prepare the intent
			Intent i = null;
			// Row 0 opens real-time arrivals and row 1 the scheduled dates; both receive the same
			// four stop fields.
			if(position == 0){
				i = new Intent( ArrivalOptionActivity.this, ArrivalsActivity.class);
			}
						
			if(position ==1){				
				 i = new Intent( ArrivalOptionActivity.this, ArrivalDateScheduledActivity.class);
			}
			i.putExtras(bundle);
			startActivity(i);
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out ); //animation type
		}
		
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_right_out, R.anim.slide_right_in);
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_arrival_option, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Same Up behaviour as the date screen: back to the existing MainActivity, closing the
			// screens above it.
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public void addToFavorites(Bundle bundle){

		//Create the HashMap
		HashMap<String, String> stopHashMap = new HashMap<String, String>();
		// Bundle.get returns null for a missing key, so all four stop fields must be in the extras
		// or toString throws.
		stopHashMap.put("stop_lat", bundle.get("stop_lat").toString());
		stopHashMap.put("stop_lon", bundle.get("stop_lon").toString());
		stopHashMap.put("stop_code", bundle.get("stop_code").toString());
		stopHashMap.put("stop_name", bundle.get("stop_name").toString());
		FavoriteManager fl = new FavoriteManager(this);
		// The stop is handed to FavoriteManager as string values keyed like the extras; the
		// confirmation below is shown after addStop returns.
		fl.addStop(stopHashMap);

		//Show a message
		String addTitle = getString(R.string.arrival_txt_add_to_favorites);
		String savedText = getString(R.string.arrival_txt_it_was_saved);
		String greatText = getString(R.string.arrival_txt_great);
		mCodeLib.showMessage(addTitle, savedText, greatText);

	}

}
