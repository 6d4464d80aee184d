/*
 * Shows a web page whose URL and optional title arrive as the intent extras "url" and "title".
 * onCreate clears the WebView cache and its database files. It then installs a WebViewClient that
 * keeps every navigation inside this view, sends links ending in "pdf" through an online document
 * viewer, and shows a dialog on load errors. The client and onCreateOptionsMenu share
 * mMenuProgress, which the client shows on navigation and hides when a page finishes with no newer
 * navigation pending.
 */
package gov.talteren.dabus;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

@SuppressLint("SetJavaScriptEnabled")
public class WebBrowserActivity extends SherlockActivity {
	
	private MenuItem mMenuProgress;
	
	private WebView mWebView;
	private String mPageTitle;
	
	private CodeLib mCodeLib = new CodeLib(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(MainActivity.THEME);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_browser);
		
		// Enable Back button on the ActionBar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Get bundle
		Bundle webBundle = getIntent().getExtras();
		// The extras must be present and url is needed for the final loadUrl; the title is
		// optional and only replaces the screen title when given.
		String url = webBundle.getString("url");
		mPageTitle = webBundle.getString("title");
		// Change the title
		if (mPageTitle != null) {
			setTitle(mPageTitle);
		}
		
		mWebView = (WebView) findViewById(R.id.web_webview);
		// clearCache(true) also removes cached files on disk; the two database deletions are
		// wrapped so that a failure is only logged.
		mWebView.clearCache(true);
	    try {
			deleteDatabase("webview.db");
			deleteDatabase("webviewCache.db");
		} catch (Exception e) {
			Log.d("WebBroswerActivity.onCreate", "error deleting webview.db");
			e.printStackTrace();
		}
		mWebView.setWebViewClient(new WebViewClient() {
			
			private final int PAGE_STARTED = 0x1;
			private final int PAGE_REDIRECTED = 0x2;
			// Holds the last event seen. A navigation between onPageStarted and onPageFinished
			// sets it to PAGE_REDIRECTED, so the earlier page's onPageFinished leaves the progress
			// item visible until the new page starts and finishes.
			private int webViewPreviousState;
			
			
			// Returning true stops the WebView from loading the URL itself; this method loads it
			// instead, which keeps every link in this view.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) { // Before the page has loaded
				webViewPreviousState = PAGE_REDIRECTED;
	        	// Only the end of the URL text is tested, so ".../a.pdf" matches but
	        	// ".../a.pdf?x=1" does not; the URL is percent-encoded and appended as the
	        	// viewer's url parameter.
	        	if (urlNewString.endsWith("pdf")) {
	        		String googleDocs = "https://docs.google.com/viewer?url=";
	        		mWebView.loadUrl(googleDocs + Uri.encode(urlNewString));
	        	} else {
	        		mWebView.loadUrl(urlNewString);
	        	}
	        	if (mMenuProgress != null) {
					mMenuProgress.setVisible(true);
				}
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) { // When the page starts loading
	            super.onPageStarted(view, url, favicon);
	            webViewPreviousState = PAGE_STARTED;
	        }
			
			@Override
			public void onPageFinished(WebView view, String url) {
				if (webViewPreviousState == PAGE_STARTED 
					&& mMenuProgress != null) { 
					mMenuProgress.setVisible(false);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// The dialog always shows the same failed-download text; errorCode and description
				// are not shown.
				String xml_title = getString(R.string.title_activity_web_browser);
				String xml_failed_to_download = getString(R.string.failed_to_download_data);
				String xml_ok = getString(R.string.ok);
				mCodeLib.showMessage(xml_title, xml_failed_to_download, xml_ok);
			}
				
		});
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setSupportZoom(true);
		// A 1 percent initial scale, together with overview mode and the wide viewport, starts the
		// page zoomed out as far as the WebView allows to fit the screen.
		mWebView.setInitialScale(1);
		
		mWebView.loadUrl(url);
	}
	
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_web_browser, menu);
		
		// mMenuProgress stays null until the menu exists, which is why the client checks it before
		// every use.
		mMenuProgress = menu.findItem(R.id.menu_progress);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	        // Respond to the action bar's Up/Home button
	        case android.R.id.home:
	            Intent intent = new Intent(this, MainActivity.class);
	            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(intent);
	            return true;
	    }
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After super.onBackPressed finishes the activity, this slide animation replaces the
		// default exit transition.
		overridePendingTransition(R.anim.slide_right_out, R.anim.slide_right_in);
	}
	
}
