// Stand-in for com.actionbarsherlock.app.SherlockMapActivity (ActionBarSherlock's maps plugin).
package com.actionbarsherlock.app;

/**
 * An ActionBarSherlock activity that holds a map; its subclass tells whether a route is shown.
 */
public abstract class SherlockMapActivity extends SherlockActivity {

	protected abstract boolean isRouteDisplayed();
}
