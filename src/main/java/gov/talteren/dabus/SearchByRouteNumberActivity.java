/*
 * Lets the user type a route identifier, fetches the matching route variants as XML over HTTP on a
 * background task, and lists them; tapping a row opens a map screen for that variant. The keyboard
 * action calls onSearchClicked, which checks connectivity and letters-or-digits input before
 * starting ReadRouteTask. doInBackground turns each route element into a map of four strings and
 * packs them, with any error text, into a DataServiceDAO. onPostExecute then shows the error or
 * refills the shared mRouteArrayList and refreshes the adapter. A result that arrives while the
 * activity is paused is kept in mPausedResult and replayed from onResume, which relies on onResume
 * and onPause toggling mIsActive.
 */
package gov.talteren.dabus;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SearchByRouteNumberActivity extends SherlockActivity {

	/**
	 * Filled by doInBackground with the response's first routeName and routeID; it is written from
	 * the worker thread.
	 */
	private HashMap<String, String> mRoutesXMLHeader;
	/**
	 * The adapter wraps this exact list object, so it is only changed in place (clear/addAll);
	 * reassigning it would leave the adapter showing the old rows.
	 */
	private ArrayList<HashMap<String, String>> mRouteArrayList = new ArrayList<HashMap<String, String>>();
	private SearchByRouteAdapter mAdapter;
	private EditText mEditText;
	private ListView mListView;
	private String dialogTitle;
	private String okText;
	private CodeLib mCodeLib = new CodeLib(this);
	/**
	 * True only between onResume and onPause; onPostExecute reads it to decide between showing the
	 * result now and parking it.
	 */
	private boolean mIsActive = false;
	/**
	 * Holds at most one parked result, so a task finishing later overwrites one that finished
	 * earlier.
	 */
	private DataServiceDAO mPausedResult;

	/**
	 * Stays null until onCreateOptionsMenu runs, which is why showProgressBar checks for null.
	 */
	private MenuItem mMenuProgress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and setContentView so the inflated views
		// pick it up.
		setTheme(MainActivity.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_by_route_number);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		dialogTitle = getString(R.string.title_activity_search_by_route_number);
		okText = getString(R.string.ok);

		mEditText = (EditText) findViewById(R.id.editText1);
		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only search and go are consumed; returning false for any other action leaves it
				// to the default handling.
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| actionId == EditorInfo.IME_ACTION_GO) {
					EditText et = (EditText) v;
					String value = et.getText().toString();
					onSearchClicked(value);
					handled = true;
				}
				return handled;
			}
		});

		mListView = (ListView) findViewById(R.id.lst_stopListView);
		mListView
				.setOnItemClickListener(new ListView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						onItemClickTask(position);
					}
				});

		mAdapter = new SearchByRouteAdapter(this, mRouteArrayList);
		mListView.setAdapter(mAdapter);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getSupportMenuInflater().inflate(R.menu.activity_search_by_route_number,
				menu);

		mMenuProgress = menu.findItem(R.id.menu_progress);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled;

		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			// CLEAR_TOP finishes the activities above an existing MainActivity instead of stacking
			// a second copy.
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	@Override
	protected void onResume() {
		super.onResume();
		mIsActive = true;
		if (mPausedResult != null) {
			// A fresh task is used only to call its onPostExecute on the UI thread; mIsActive is
			// already true here, so the result is shown rather than parked again, and clearing it
			// afterwards stops a replay on the next resume.
			new ReadRouteTask().onPostExecute(mPausedResult);
			mPausedResult = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mIsActive = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_right_out, R.anim.slide_right_in);
	}

	private void onSearchClicked(String value) {

		// Connectivity is checked first, so an offline user sees the network warning even when the
		// input is invalid.
		if (!mCodeLib.isOnline()) {
			mCodeLib.showWarning(dialogTitle,
					R.string.network_is_not_online, okText);
		} else {
			// The value is appended to the request query without encoding, so only letters and
			// digits get through to it.
			if (isAlphaNumeric(value) == false) {
				String message = getString(R.string.only_alpha_numeric_is_accepted);
				mCodeLib.showWarning(dialogTitle,
						message, okText);
			} else {
				String route_number = value;
				ReadRouteTask readRouteTask = new ReadRouteTask();
				readRouteTask.execute(route_number);
			}
		}
	}

	public boolean isAlphaNumeric(String s) {
		// The * quantifier lets the empty string match, so empty input passes; for example "A1"
		// passes while "A 1" fails on the space.
		String pattern = "^[a-zA-Z0-9]*$";
		if (s.matches(pattern)) {
			return true;
		}
		return false;
	}

	private void onItemClickTask(int position) {

		if (!mCodeLib.isOnline()) {
			mCodeLib.showWarning(dialogTitle,
					R.string.network_is_not_online, okText);
		} else {
			// hide the keyboard
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

			// The row position indexes mRouteArrayList directly, which lines up because the
			// adapter wraps this same list.
			HashMap<String, String> routeHashMap = mRouteArrayList.get(position); 
			Bundle bundle = new Bundle();
			// The four values are passed on as extras under the same keys the map was built with
			// in doInBackground.
			bundle.putString("routeNum", routeHashMap.get("routeNum")); 
			bundle.putString("shapeID", routeHashMap.get("shapeID")); 
			bundle.putString("firstStop", routeHashMap.get("firstStop")); 
			bundle.putString("headsign", routeHashMap.get("headsign")); 

			Intent i = new Intent(this, MapByRouteWithStopsActivity.class);
			i.putExtras(bundle);
			startActivity(i);
			overridePendingTransition(R.anim.slide_left_in,
					R.anim.slide_left_out);
		}
	}

	/**
	 * Called from the task's pre and post steps; it does nothing until the menu has been created.
	 */
	public void showProgressBar(Boolean show) {

		if (mMenuProgress != null) {
			mMenuProgress.setVisible(show);
		}

	}

	/**
	 * An inner class so it can read and write the activity's fields; onPreExecute and
	 * onPostExecute run on the UI thread, and doInBackground runs on a worker thread.
	 */
	private class ReadRouteTask extends AsyncTask<String, Void, DataServiceDAO> {

		/* Starting the progress indicator */
		protected void onPreExecute() {
			showProgressBar(true);
			super.onPreExecute();
		}

		protected DataServiceDAO doInBackground(String... urls) {

			// An empty string means success; onPostExecute branches on its length.
			String errMessage = "";
			// Only the first argument is used, as the route identifier.
			String route_num = urls[0];

			DataServiceDAO dsd = new DataServiceDAO();
			ArrayList<HashMap<String, String>> tempRoutesArrayList = new ArrayList<HashMap<String, String>>();

			String url = "http://api.thebus.org/route?key=YOUR_API_KEY&route="+ route_num; 
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 6000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 10000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			// A new client is built for each request and shut down after the try block.
			HttpClient client = new DefaultHttpClient(httpParameters);
			HttpGet httpGet = new HttpGet(url);

			try {
				HttpResponse response = client.execute(httpGet);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				// Any status other than 200 leaves the list empty and sets the failed-to-download
				// text.
				if (statusCode == 200) {

					HttpEntity entity = response.getEntity();
					InputStream in = entity.getContent();
					Document doc = null;
					DocumentBuilderFactory dbf = DocumentBuilderFactory
							.newInstance();
					// do not expand entity references from the downloaded XML
					dbf.setExpandEntityReferences(false);

					try {
						DocumentBuilder db = dbf.newDocumentBuilder();
						doc = db.parse(in);
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
						throw e;
					} catch (Exception e) {
						e.printStackTrace();
						throw e;
					}

					// normalize merges adjacent text nodes, so reading item(0) of each leaf
					// element below yields its whole text.
					doc.getDocumentElement().normalize();
					NodeList routesNodeList = doc.getElementsByTagName("routes"); 
					Element routesElement = (Element) routesNodeList.item(0);

					Log.d("get length ==>", "" + routesElement.getChildNodes().getLength());
					// Exactly one child under routes counts as no match: the type is set to "info"
					// and the throw lands in the generic catch, which keeps the message without
					// the "Exception: " prefix.
					if (routesElement.getChildNodes().getLength() == 1) {
						dsd.setMessageType("info");
						String message = getString(R.string.data_not_available);
						throw new Exception(message);
					}

					NodeList nodeList = routesElement.getElementsByTagName("routeName");
					// Takes the first routeName anywhere under routes and reads its first child
					// node's value.
					String routeName = nodeList.item(0).getChildNodes().item(0).getNodeValue().toString(); 

					nodeList = routesElement.getElementsByTagName("routeID");
					String routeID = nodeList.item(0).getChildNodes().item(0).getNodeValue().toString(); 

					mRoutesXMLHeader = new HashMap<String, String>();
					mRoutesXMLHeader.put("routeName", routeName);
					mRoutesXMLHeader.put("routeID", routeID);

					// getElementsByTagName searches all descendants in document order, so rows
					// follow the order of route elements in the response.
					nodeList = routesElement.getElementsByTagName("route"); 
					for (int i = 0; i < nodeList.getLength(); i++) {
						Element routeElement = (Element) nodeList.item(i); 

						NodeList childList = routeElement.getElementsByTagName("routeNum"); 
						Node routeNumNode = childList.item(0);
						String routeNum = routeNumNode.getChildNodes().item(0).getNodeValue().toString(); 

						childList = routeElement.getElementsByTagName("shapeID"); 
						String shapeID = childList.item(0).getChildNodes().item(0).getNodeValue().toString(); 

						childList = routeElement.getElementsByTagName("firstStop"); 
						String firstStop = childList.item(0).getChildNodes().item(0).getNodeValue().toString(); 

						childList = routeElement.getElementsByTagName("headsign"); 
						String headsign = childList.item(0).getChildNodes().item(0).getNodeValue().toString(); 

						// One map per route element, keyed by the same names onItemClickTask
						// reads.
						HashMap<String, String> routesHashMap = new HashMap<String, String>();
						routesHashMap.put("routeNum", routeNum);
						routesHashMap.put("shapeID", shapeID);
						routesHashMap.put("firstStop", firstStop);
						routesHashMap.put("headsign", headsign);

						tempRoutesArrayList.add(routesHashMap);
					} // end for nodeList
				} else {
					String message = getString(R.string.failed_to_download_data);
					errMessage = message;
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				errMessage = "ClientProtocolException: "
						+ e.getLocalizedMessage();
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				errMessage = "SocketTimeoutException: "
						+ e.getLocalizedMessage();
			} catch (IOException e) {
				e.printStackTrace();
				errMessage = "IOException: " + e.getLocalizedMessage();
			} catch (Exception e) {
				e.printStackTrace();
				// The no-match answer is shown as it is, without the prefix.
				errMessage = dsd.getMessageType().equals("info") ? e.getLocalizedMessage() : "Exception: " + e.getLocalizedMessage();
			}
			// Every exception is caught above, so shutdown is reached on each path and the
			// connection resources are released.
			client.getConnectionManager().shutdown();

			dsd.setErrMessage(errMessage);
			// After a mid-loop failure the list may be partly filled, but onPostExecute ignores it
			// whenever errMessage is non-empty.
			dsd.setArrayList(tempRoutesArrayList);

			return dsd;
		}

		protected void onPostExecute(DataServiceDAO dsd) {

			if (mIsActive) {

				showProgressBar(false);

				String errMsg = dsd.getErrMessage();

				// Only message types "warning" and "info" lead to a dialog, as a warning or a
				// plain message respectively.
				if (errMsg.length() > 0) {
					if (dsd.getMessageType().equals("warning")) {
						mCodeLib.showWarning(dialogTitle, errMsg, okText);
					}
					if (dsd.getMessageType().equals("info")) {
						mCodeLib.showMessage(dialogTitle, errMsg, okText);
					}
				} else {

					ArrayList<HashMap<String, String>> tempRouteArrayList = dsd.getArrayList();

					// A 200 response with no route elements ends here with an empty list and no
					// error text.
					if (tempRouteArrayList.size() == 0) {
						String message = getString(R.string.data_not_available);
						mCodeLib.showWarning(dialogTitle, message, okText,
								true);
					} else {

						// hide the keyboard
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(mEditText.getWindowToken(),0);

						// replace the list contents
						mRouteArrayList.clear();
						mRouteArrayList.addAll(dsd.getArrayList());

						mAdapter.notifyDataSetChanged();

					}

				}

			} else {
				// Parked until onResume replays it, since no dialog or list update is shown while
				// paused.
				mPausedResult = dsd;
			}

		}
	}
}
