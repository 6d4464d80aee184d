/*
 * Plain holder for one menu row's display data and its target, with no checks in any setter.
 * Nothing here enforces that only one of activityClassName and intentAction is set, so the code
 * that opens a row decides which one applies.
 */
package gov.talteren.dabus;

import android.view.View;

/**
 * One row of the information, about and stop option menus. showArrow holds a View visibility
 * constant and is VISIBLE unless set. A row opens either activityClassName or intentAction.
 */
public class DaBusMenuItem {
	private String title;
	private String subtitle;
	private int icon;
	/**
	 * Callers pass View.GONE or View.INVISIBLE to hide the arrow on rows that open nothing.
	 */
	private int showArrow = View.VISIBLE;
	private String activityClassName;
	private String intentAction;
	private String url;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public int getShowArrow() {
		return showArrow;
	}

	public void setShowArrow(int showArrow) {
		this.showArrow = showArrow;
	}

	public String getActivityClassName() {
		return activityClassName;
	}

	public void setActivityClassName(String activityClassName) {
		this.activityClassName = activityClassName;
	}

	public String getIntentAction() {
		return intentAction;
	}

	public void setIntentAction(String intentAction) {
		this.intentAction = intentAction;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
