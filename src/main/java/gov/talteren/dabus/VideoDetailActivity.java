/*
 * Shows one video's title, description and poster, all taken from intent extras, and opens the
 * video when the play button is clicked. The poster is sized from the screen width and loaded from
 * the host that CodeLib.getIp returns. Each press on the play button also asks the MainGamePanel
 * in the layout to run its explose effect at a point derived from the touch. Playback tries the
 * YouTube app through a vnd.youtube URI and falls back to the browser URL. onResume restores the
 * button label that the click changes to the please-wait text.
 */
package gov.talteren.dabus;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import net.obviam.particles.MainGamePanel;

public class VideoDetailActivity extends SherlockActivity {

	private TextView mTitle;
	private ImageView mPoster;
	private TextView mVideoDescr;
	private Button mButton;
	private Bundle mVideoItemBundle;
	private CodeLib mCodeLib = new CodeLib(this);
	private MainGamePanel mGamePanel; 
	private ImageLoader imageLoader;

	private DisplayImageOptions imageOptions;
	// ---------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(MainActivity.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_detail);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mTitle = (TextView) findViewById(R.id.txt_title);
		mVideoDescr = (TextView) findViewById(R.id.txt_videoDescr);
		
		mButton = (Button) findViewById(R.id.btn_playVideo);
		mPoster = (ImageView) findViewById(R.id.img_poster);
		// Panel from the layout; it receives a point on each ACTION_DOWN on the play button.
		mGamePanel = (MainGamePanel) findViewById(R.id.main_game_panel);
		
		mButton.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					int mouseX = (int)event.getX();
					int mouseY = (int)event.getY();
					
					int[] locArray = new int[2];
					mButton.getLocationOnScreen(locArray); 
					int buttonScreenX = locArray[0];
					int buttonScreenY = locArray[1];
					int buttonHeight = mButton.getHeight();
					
					// Translate the touch point to screen coordinates for the particle panel
					int xx = buttonScreenX + mouseX;
					// x is the button's screen x plus the touch x. y subtracts the button height
					// and 25 more pixels: e.g. a button at screen y 800 with height 60, touched at
					// y 20, gives 800 - 60 - 25 + 20 = 735.
					int yy = (buttonScreenY - buttonHeight - 25) + mouseY;
					
					mGamePanel.explose(xx , yy);
					
				}
		        
				// Returning false leaves the event unconsumed, so the button still handles the
				// press and its click still fires.
				return false;
			}
			
		});
		
		// The width is in pixels. 100 is taken off, and the height is half the result: a 720-pixel
		// screen gives a 620 x 310 poster.
		int posterWidth = getWindowManager().getDefaultDisplay().getWidth();
		posterWidth = posterWidth - 100;
		int posterHeight = posterWidth / 2; 
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(posterWidth, posterHeight);
		layoutParams.setMargins(0, 15, 0, 5);
		layoutParams.gravity = Gravity.CENTER;
		mPoster.setLayoutParams(layoutParams);
		
		mVideoItemBundle = getIntent().getExtras();

		// Requires the "title" and "videoDescr" extras; a missing one makes toString throw here.
		mTitle.setText(mVideoItemBundle.get("title").toString());
		mVideoDescr.setText(mVideoItemBundle.get("videoDescr").toString());
		
		imageLoader = ImageLoader.getInstance(); 
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        // Posters are cached only in memory, with a corner radius of 5, while the tweet rows also
        // cache on disc.
        imageOptions = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.ic_icon_loading)          // Display Stub Image
		.showImageForEmptyUri(R.drawable.ic_icon_arrow)  // If Empty image found
		.cacheInMemory()                        // Cache image in memory
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)  // Image scale type
		.displayer(new RoundedBitmapDisplayer(5))  // Rounded image corner
		.build();
        String fileName = mVideoItemBundle.getString("imageId");
        // The poster URL is plain http on the host from getIp, under a fixed path ending in the
        // imageId extra.
        String url = "http://"+ mCodeLib.getIp() + "/tbi/DaBusVideos/images/" + fileName;
		imageLoader.displayImage(url, mPoster, imageOptions);
	}
	// ---------------------------------
	public void btn_playVideo_onClick(View v) {
		// When offline, a warning is shown and the button label stays unchanged.
		if (!mCodeLib.isOnline()) {
			String xml_title = getString(R.string.title_activity_video_detail);
			String xml_ok = getString(R.string.ok);
			mCodeLib.showWarning(xml_title, R.string.network_is_not_online, xml_ok);
		} else {
			String xml_please_wait = getString(R.string.please_wait);
			// The label switches to please-wait before the video opens; onResume sets it back when
			// the user returns.
			mButton.setText(xml_please_wait);
			String videoUrl = mVideoItemBundle.getString("videoUrl");
			String videoId = mVideoItemBundle.getString("videoId");
			try {
				// Open in Youtube: vnd.youtube:$VIDEO_ID
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// Open in Browser:
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));
				startActivity(intent);
			}
			// The slide-left pair applies to whichever of the two activities was started.
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		}
	}

	// ---------------------------------
	@Override
	protected void onResume() {
		super.onResume();
		String xml_i_like_see = getString(R.string.i_like_see);
		// Set on every resume, so the please-wait text is undone after returning from the video.
		mButton.setText(xml_i_like_see);
	}

	// ------------------------------------------------
	@Override
	protected void onPause() {
		super.onPause();
	}

	// --------------------------------------
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Follows the finish done by super.onBackPressed so the slide-right pair replaces the
		// default exit animation.
		overridePendingTransition(R.anim.slide_right_out, R.anim.slide_right_in);
	}

	// ----- Menu -------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.activity_video_detail, menu);
		return super.onCreateOptionsMenu(menu);
	}

	// ---------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// App icon in action bar clicked; go home
			Intent intent = new Intent(this, MainActivity.class);
			// CLEAR_TOP returns to a MainActivity already in the task and finishes the activities
			// above it.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
