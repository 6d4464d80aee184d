/*
 * Holds one arrival row as strings and turns them into display text and icon ids for the arrival
 * list. getSubtitle parses date and stopTime against the current clock to add a minutes or status
 * suffix. getFGImageId maps a status word, together with whether the vehicle is the "???" no-GPS
 * value, to a drawable. The adapter reads the status word back out of the subtitle, so those words
 * link the two methods.
 */
package gov.talteren.dabus;

import android.content.Context;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ExpandListArrival {
	private String Tag;
	private String shape;
	private String route;
	private String routeTitle;
	private String headsign;
	private String stopTime;	
	private String vehicle;
	private String date;
	private String canceled; //0:normal, 1:canceled
	private String id;
	
	public String getRouteTitle() {
		return routeTitle;
	}

	public void setRouteTitle(String routeTitle) {
		this.routeTitle = routeTitle;
	}

	public String getRoute() {
		return route;
	}
	
	public void setRoute(String route) {
		this.route = route;
	}
	
	public String getHeadsign() {
		return headsign;
	}
	
	public void setHeadsign(String headsign) {
		this.headsign = headsign;
	}
	
	public String getVehicle() {
		return vehicle;
	}
	
	public void setVehicle(String vehicle) {
		this.vehicle = vehicle;
	}
	
	public String getDate() {
		return date;
	}
	
	public void setDate(String date) {
		this.date = date;
	}
	
	public String getStopTime() {
		return stopTime;
	}
	
	public void setStopTime(String stopTime) {
		this.stopTime = stopTime;
	}
	
	public String getTag() {
		return Tag;
	}
	public void setTag(String tag) {
		Tag = tag;
	}

	/**
	 * Joins route and headsign with one space; an unset field appears as "null".
	 */
	public String getTitle() {
		return route + " " + headsign; 
	}
	
	public String getCanceled(){
		return canceled;
	}

	public void setCanceled(String mCancel){
		canceled = mCancel;
	}
	
	public String getSubtitle(Context context){
		// The parse needs date as month/day/year and stopTime as a 12-hour hh:mm time followed by
		// an AM/PM marker, read in the US locale.
		SimpleDateFormat dateFormat = new SimpleDateFormat("M/d/yyyy hh:mm aa", Locale.US);
		Date arrivalDateTime = null;
		String timestamp = date + " " + stopTime;
		Log.d("ArrivalsActivity.getSubtitle", "arrival-DateTime: "+ timestamp);
		try {
			arrivalDateTime = dateFormat.parse(timestamp);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
			
		Date currentDateTime = new Date();

		// A date or time that can't be read counts as a day away, so the row gets no status.
		long diffInMillisec = arrivalDateTime == null ? TimeUnit.DAYS.toMillis(1) : arrivalDateTime.getTime() - currentDateTime.getTime();

		long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMillisec);

		// Java's % keeps the sign, so a past arrival gives negative seconds and minutes; minutes
		// always lies in -59 to 59, so the first test below holds whenever days and hours are 0.
		long seconds = diffInSec % 60;
		diffInSec /= 60;
		long minutes = diffInSec % 60;
		diffInSec /= 60;
		long hours = diffInSec % 24;
		// For example, 605 s ahead gives minutes 10 and " - in 10 mins", while -30 s gives minutes
		// 0 and " - Arrived".
		long days = diffInSec / 24;	
		
		String minStr = "";
		// Each later test overwrites the earlier one, so the tightest match wins. For example, 90
		// s ahead gives minutes 1 and " - Arriving", and -150 s gives " - Departed". When days or
		// hours are not 0, no status is added.
		if (days == 0 && hours == 0 && minutes <= 60)
			minStr = " - in " + minutes + " mins";
		if (days == 0 && hours == 0 && minutes <= 2)
			minStr = " - Arriving";
		if (days == 0 && hours == 0 && minutes <= 0)
			minStr = " - Arrived" ;
		if (days == 0 && hours == 0 && minutes <= -2)
			minStr = " - Departed" ;
		
		String canceled_msg = "";
		// canceled must be set before this call; only the exact value "1" adds the localized
		// cancellation text after the time.
		if (canceled.equals("1")){
			canceled_msg = " - " + context.getString(R.string.service_canceled);
		}
		
		String subtitle = "";
		
		// "???" as the vehicle, in any case, marks a row without GPS and replaces the bus label
		// with "NO GPS".
		if (vehicle.equalsIgnoreCase("???")){
			subtitle = "NO GPS - " + stopTime + minStr + canceled_msg;
		}else{
			String xml_bus = context.getString(R.string.bus);
			subtitle = xml_bus + " " + vehicle + " - " + stopTime + minStr + canceled_msg;
		}
		return subtitle;
	}
	
	/**
	 * Uses the same "???" test as getSubtitle, so the icon and the text agree on whether GPS is
	 * missing.
	 */
	public int getBGImageId(){
		int iconId;
		// NO GPS Icon
		if (vehicle.equalsIgnoreCase("???")){
			iconId = R.drawable.ic_icon_nogps; 	
		}else{
			iconId = R.drawable.ic_icon_bus;
		}
		return  iconId; 
	}
	
	/**
	 * Status words are compared ignoring case; any word other than Arriving, Arrived, Departed or
	 * Normal leaves the id at 0.
	 */
	public int getFGImageId(String arrivalStatus){
		int iconId = 0;
		if (vehicle.equalsIgnoreCase("???")){	
			//no gps with msg "Arriving"
			if (arrivalStatus.equalsIgnoreCase("Arriving")){
				iconId = R.drawable.ic_icon_nogps_arriving;
			}
			//no gps with msg "Arrived"
			if (arrivalStatus.equalsIgnoreCase("Arrived")){
				iconId =  R.drawable.ic_icon_nogps_arrived;
			}
			//no gps with msg "Departed"
			if (arrivalStatus.equalsIgnoreCase("Departed")){
				iconId =  R.drawable.ic_icon_nogps_left;
			}
			//no gps normal
			if (arrivalStatus.equalsIgnoreCase("Normal")){
				iconId =  R.drawable.ic_icon_nogps;
			}
		}else{
			//bus with msg "Arriving"
			if (arrivalStatus.equalsIgnoreCase("Arriving")){
				iconId = R.drawable.ic_icon_bus_arriving;
			}
			//bus with msg "Arrived"
			if (arrivalStatus.equalsIgnoreCase("Arrived")){
					iconId = R.drawable.ic_icon_bus_arrived;
			}
			//bus with msg "Departed"
			if (arrivalStatus.equalsIgnoreCase("Departed")){
				iconId = R.drawable.ic_icon_bus_left;
			}
			//bus normal
			if (arrivalStatus.equalsIgnoreCase("normal")){
				iconId = R.drawable.ic_icon_bus;
			}
		}
		return iconId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getShape() {
		return shape;
	}

	public void setShape(String shape) {
		this.shape = shape;
	}
}
