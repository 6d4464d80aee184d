/*
 * Builds the About screen as a four-row menu of DaBusMenuItem entries and shows them through
 * AboutAdapter. Each tap goes to onItemClickTask, which first checks connectivity through CodeLib
 * and then acts by row position: row 1 opens an activity found by class name, row 2 sends an email
 * intent, and row 3 opens a class-named activity with url and title extras. Those positions only
 * work because they match the order in which onCreate adds the rows. The Up button returns to
 * MainActivity.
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

public class AboutActivity extends SherlockActivity {

	private ArrayList<DaBusMenuItem>	mMenuArrayList	= new ArrayList<DaBusMenuItem>();
	private AboutAdapter				mAdapter;
	private MenuItem					mMenuProgress;
	private ListView					mListView;
	private CodeLib						mCodeLib		= new CodeLib(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so that the views inflated
		// from the layout use it.
		setTheme(MainActivity.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mListView = (ListView) findViewById(R.id.lst_listView);
		// The listener passes only the position, which indexes mMenuArrayList because the adapter
		// is built over that same list.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				onItemClickTask(position);
			}
		});

		mMenuArrayList = new ArrayList<DaBusMenuItem>();

		DaBusMenuItem item = new DaBusMenuItem();
		item.setIcon(R.drawable.ic_icon_version);
		String version = getString(R.string.about_list_dabus_version);
		// The title is the localized label, a space, and the version name from CodeLib.
		item.setTitle(version + " " + mCodeLib.getVersionName());
		// The adapter passes this value straight to the arrow's visibility and makes the row take
		// its own clicks, so the version row opens nothing.
		item.setShowArrow(View.INVISIBLE);
		mMenuArrayList.add(item);

		item = new DaBusMenuItem();
		// The class name is resolved with Class.forName only when the row is tapped, so a wrong
		// name fails at that point rather than at build time.
		item.setActivityClassName("gov.talteren.dabus.DevelopmentTeamActivity");
		item.setIcon(R.drawable.ic_icon_team);
		String developmentTeam = getString(R.string.about_list_development_team);
		item.setTitle(developmentTeam);
		mMenuArrayList.add(item);

		item = new DaBusMenuItem();
		// Only the action is stored here; the recipient, subject and type are added when the row
		// is tapped.
		item.setIntentAction(android.content.Intent.ACTION_SEND);
		item.setIcon(R.drawable.ic_icon_email_developer);
		String sendCommentsToDev = getString(R.string.about_list_send_comment_to_dev);
		item.setTitle(sendCommentsToDev);
		mMenuArrayList.add(item);

		item = new DaBusMenuItem();
		item.setActivityClassName("gov.talteren.dabus.WebBrowserActivity");
		// This URL is passed on as the "url" extra when row 3 is tapped.
		item.setUrl("http://feedback.transit.example/Feedback/FeedBack.asp?C=B");
		item.setIcon(R.drawable.ic_icon_email_thebus);
		String sendCommentsToBus = getString(R.string.about_list_send_comment_to_bus);
		item.setTitle(sendCommentsToBus);
		mMenuArrayList.add(item);

		mAdapter = new AboutAdapter(this, mMenuArrayList);
		mListView.setAdapter(mAdapter);
	}

	/**
	 * Override the back button to slide out the animation.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Setting the transition right after super.onBackPressed makes the screen slide right as
		// it closes.
		overridePendingTransition(R.anim.slide_right_out, R.anim.slide_right_in);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * List view item click
	 */
	public void onItemClickTask(int position) {
		// Every row is gated on connectivity, including the team row, so when offline only the
		// warning appears and nothing opens.
		if (!mCodeLib.isOnline()) {
			String title = getString(R.string.title_activity_about);
			String okButtonText = getString(R.string.ok);
			mCodeLib.showWarning(title, R.string.network_is_not_online, okButtonText);
		} else {
			DaBusMenuItem item = mMenuArrayList.get(position);
			String title = item.getTitle();
			// The positions follow the order of the add calls in onCreate: 0 version, 1 team, 2
			// email, 3 web. Position 0 matches no branch here.
			if (position == 2) {
				String version = mCodeLib.getVersionName();
				String intentAction = item.getIntentAction();
				Intent email = new Intent(intentAction);
				email.setType("plain/text");
				// EXTRA_EMAIL takes a String array of recipients, as the Android Intent API
				// requires.
				email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "comments@transit.example" });
				// The subject carries the running version, so the message records which build it
				// came from.
				email.putExtra(android.content.Intent.EXTRA_SUBJECT, "DaBus for Android - V." + version);
				email.putExtra(Intent.EXTRA_TEXT, "");
				startActivity(email);
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			}

			if (position == 3) {
				String className = item.getActivityClassName();
				Class myClass;
				try {
					Bundle bundle = new Bundle();
					// The target activity reads these two keys; the title is the row's own title
					// text.
					bundle.putString("url", item.getUrl());
					bundle.putString("title", title);
					myClass = Class.forName(className);
					Intent i = new Intent(this, myClass);
					i.putExtras(bundle);
					startActivity(i);
					overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
				} catch (ClassNotFoundException e) {
					// A missing class is only logged, so the tap does nothing and the user sees no
					// message.
					e.printStackTrace();
				}
			}

			if (position == 1) {
				String className = item.getActivityClassName();
				Class myClass;
				try {
					myClass = Class.forName(className);
					Intent i = new Intent(this, myClass);
					startActivity(i);
					overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_about, menu);
		mMenuProgress = menu.findItem(R.id.menu_progress);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean r = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				Intent intent = new Intent(this, MainActivity.class);
				// With CLEAR_TOP, if MainActivity is already in the task, the activities above it
				// are finished instead of a new copy being stacked on top.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				r = true;
				break;
			default:
				r = super.onOptionsItemSelected(item);
				break;
		}
		return r;
	}
}
