/*
 * Checks that WebBrowserActivity takes its title and start URL from the intent extras, then hands
 * two links to its WebViewClient. A PDF link is expected to load through the Google Docs viewer
 * with the whole link percent-encoded as its url parameter, while an aspx link is expected to load
 * unchanged.
 */
package gov.talteren.dabus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebBrowserActivityTest {
	@Test
	public void loadsTheGivenPageAndPdfLinksThroughTheViewer() {
		Intent intent = new Intent().putExtra("title", "Holiday Service")
				.putExtra("url", "http://127.0.0.1/tbi/ServiceAlerts/holidays.html");
		WebBrowserActivity activity = Robolectric.buildActivity(WebBrowserActivity.class, intent).setup().get();
		WebView web = (WebView) activity.findViewById(R.id.web_webview);
		assertEquals("Holiday Service", activity.getTitle().toString());
		assertEquals("http://127.0.0.1/tbi/ServiceAlerts/holidays.html", shadowOf(web).getLastLoadedUrl());

		WebViewClient client = shadowOf(web).getWebViewClient();
		client.shouldOverrideUrlLoading(web, "http://127.0.0.1/tbi/ServiceAlerts/detours.pdf");
		// In the expected value, ':' and '/' of the link appear as %3A and %2F.
		assertEquals("https://docs.google.com/viewer?url=http%3A%2F%2F127.0.0.1%2Ftbi%2FServiceAlerts%2Fdetours.pdf",
				shadowOf(web).getLastLoadedUrl());
		client.shouldOverrideUrlLoading(web, "http://127.0.0.1/tbi/ServiceAlerts/changes.aspx");
		assertEquals("http://127.0.0.1/tbi/ServiceAlerts/changes.aspx", shadowOf(web).getLastLoadedUrl());
	}
}
