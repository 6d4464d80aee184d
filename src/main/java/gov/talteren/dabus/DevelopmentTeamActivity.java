/*
 * Plays a short credits screen: a fade animation on the first seal image ends by playing a swoosh
 * sound, starting a 3D flip of a seal image, vibrating and fading in three text views, which are
 * then left visible. The animation listeners chain these steps, so nothing after the first fade
 * runs until it finishes. The media player created in onCreate is released in onDestroy. The up
 * button returns to MainActivity, while back finishes with a custom slide transition.
 */
package gov.talteren.dabus;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import gov.talteren.gov.Flip3D.DisplayNextView;
import gov.talteren.gov.Flip3D.Flip3dAnimation;

public class DevelopmentTeamActivity extends SherlockActivity {
	private TextView mTxt_good;
	private TextView mTxt_andy;
	private TextView mTxt_jane;
	private ImageView mImg_seal1;
	private ImageView mImg_seal2;
	private boolean isFirstImage = true; //by default, we should display first image.
	/**
	 * Created in onCreate, started when the seal fade ends and released in onDestroy, so it must
	 * not be used after the activity is destroyed.
	 */
	private MediaPlayer mPlayer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and setContentView so the inflated views and
		// action bar use it.
		setTheme(MainActivity.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_development_team);	
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		//find the objects
		mTxt_good = (TextView) findViewById(R.id.txt_good);
		mTxt_andy = (TextView) findViewById(R.id.txt_develop_person);
		mTxt_jane = (TextView) findViewById(R.id.txt_graphics_person);
				
		mImg_seal1 = (ImageView) findViewById(R.id.img_city_seal1);
		mImg_seal2 = (ImageView) findViewById(R.id.img_city_seal2);
		// The second seal starts hidden; only the first one is shown and animated at launch.
		mImg_seal2.setVisibility(View.GONE);
				
		// The end of this animation triggers the rest of the sequence through onAnimationEndTask.
		Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.dev_team_seal);
	    fadeOut.setAnimationListener(new AnimationListener() {	    	
	        @Override
	        public void onAnimationEnd(Animation animation) {
	        	onAnimationEndTask();
	        }

	        @Override
	        public void onAnimationRepeat(Animation animation) {
	        }

	        @Override
	        public void onAnimationStart(Animation animation) {
	        	onAnimationStartTask();
	        }
	    });
	    
	    //load the swoosh sound
		mPlayer = MediaPlayer.create(this, R.raw.sound_swoosh02);		
		mImg_seal1.startAnimation(fadeOut);	
	}	
	
	private void onAnimationStartTask(){
		
	}
	
	/**
	 * Runs once when the seal fade ends; the sound, the 90-degree flip, a 200 ms vibration and the
	 * text fade-in all start here together.
	 */
	private void onAnimationEndTask(){
		//Reverse the image from display 1 to 2
    		 
    	//play the sound of flipping cards		       		  
		 mPlayer.start();
		 applyRotation(0,90);
		 
		//Vibrate briefly
		Vibrator vibrator;
		// Vibrating needs the VIBRATE permission in the manifest, or the call throws a
		// SecurityException.
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(200);
		
		// This text is faded in 
		Animation TextviewFadeIn = AnimationUtils.loadAnimation(this, R.anim.alpha);
		TextviewFadeIn.setAnimationListener(new AnimationListener() {
	        @Override
	        public void onAnimationEnd(Animation animation) {
	        	onTextFadeInEndTask();
	        }
	        @Override
	        public void onAnimationRepeat(Animation animation) {
	        }
	        @Override
	        public void onAnimationStart(Animation animation) {
	        }
	    });
	    
	    //brings text views 
	    mTxt_good.startAnimation(TextviewFadeIn);
	    // One Animation object drives all three text views, so they fade in together and its
	    // single end callback reveals all three.
	    mTxt_andy.startAnimation(TextviewFadeIn);
	    mTxt_jane.startAnimation(TextviewFadeIn);
	}	
	
	/**
	 * Makes the three text views VISIBLE once the fade-in ends, so they stay on screen after the
	 * animation is done.
	 */
	private void onTextFadeInEndTask(){
		mTxt_good.setVisibility(View.VISIBLE);
		mTxt_andy.setVisibility(View.VISIBLE);
		mTxt_jane.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	    // Called after super.onBackPressed so the slide animations replace the default transition
	    // of the finishing activity.
	    overridePendingTransition(R.anim.slide_right_out, R.anim.slide_right_in);
	}
	
	@Override
    protected void onPause(){
    	super.onPause();
    }	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the player's native resources; it must not be started after this.
		mPlayer.release();
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d("DevelopmentTeamActivity.onCreateOptionsMenu", "start");
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.activity_development_team, menu);
		return super.onCreateOptionsMenu(menu);
	}	
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up item goes to MainActivity with CLEAR_TOP instead of just finishing; any other
        // item is left to the superclass.
        switch (item.getItemId()) {        
        case android.R.id.home:
        	Intent intent = new Intent(DevelopmentTeamActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(intent);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }	

	/**
	 * Setup a new 3D rotation on the container view.
	 *
	 * @param start the start angle at which the rotation must begin
	 * @param end the end angle of the rotation
	 */
	private void applyRotation(float start, float end) {
		// Find the center of the container
		final float centerX = mImg_seal1.getWidth() / 2.0f;
	    final float centerY = mImg_seal1.getHeight() / 2.0f;

	    // Create a new 3D rotation with the supplied parameter
	    // The animation listener is used to trigger the next animation
	    final Flip3dAnimation rotation =
				new Flip3dAnimation(start, end, centerX, centerY);
		// Turns over 500 ms around the centre of the first seal's current size, which is laid out
		// by now because this runs after that image's fade; fillAfter holds the image at the end
		// angle once the animation stops.
		rotation.setDuration(500);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		// DisplayNextView receives the current isFirstImage flag and both images, and is notified
		// of this rotation's start, end and repeat.
		rotation.setAnimationListener(new DisplayNextView(isFirstImage, mImg_seal1, mImg_seal2));

		// isFirstImage picks which seal image the rotation runs on.
		if (isFirstImage) {
			mImg_seal1.startAnimation(rotation);
		} else {
			mImg_seal2.startAnimation(rotation);
		}
     }
}
