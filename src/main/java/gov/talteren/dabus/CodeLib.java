/*
 * Collects helpers driven by one screen's Context: it reads app resources and package info, checks
 * network state, shows modal alert dialogs and toasts, and builds the weekday subtitle and weekday
 * icon for a chosen arrival date. The context given to the constructor is held for the object's
 * lifetime and used by every instance method except the emulator and debugger checks and the date
 * subtitle and icon helpers. Showing an AlertDialog needs an Activity context, and showMessage
 * also casts it to Activity when asked to finish the screen. The error dialog returns to
 * MainActivity, while the message and warning dialogs only dismiss, optionally finishing the
 * current activity.
 */
package gov.talteren.dabus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Debug;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CodeLib {	
	
	static final int SHOW_SYSTEM_SETTINGS = 0x4;
	/**
	 * Used for resources, system services, dialogs, toasts and starting MainActivity.
	 */
	private Context mContext;
	
	public CodeLib(Context context){		
		mContext = context;
	}	
	
	public String getIp(){
		String ip = mContext.getResources().getString(R.string.dabus_ip);
		return ip;
	}	
	
	/**
	 * Looks up this app's own package; if the lookup fails, the stack trace is printed and the
	 * empty string is returned.
	 */
	public String getVersionName(){
		String versionName = "";
		try {
			versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}	
		
		return versionName;
	}
	
	@SuppressWarnings("deprecation")
	public boolean isConnected(){
		boolean connected = false;  
		ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);		 
		if (cm != null){
			NetworkInfo[] netInfo = cm.getAllNetworkInfo();
			for (NetworkInfo ni : netInfo){  
				if ((ni.getTypeName().equalsIgnoreCase("WIFI") || ni.getTypeName().equalsIgnoreCase("MOBILE"))){  
					if (ni.isConnected() && ni.isAvailable()){  
						connected = true;  
					}  
				}  
			}  			
			
			return connected;
		}else{			
			return connected;
		}			
	}
	
	/**
	 * Unlike isConnected, looks only at the active network and also counts it while it is still
	 * connecting.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	    return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
	}
	
	/**
	 * Resolves the message from a string resource id, then shows the same dialog as the String
	 * overload.
	 */
	public void handleError(String title, int msgId, String button, int icon){	
		//Get message resource from xml file
		String message = mContext.getResources().getString(msgId);
		handleError(title, message, button, icon);		
	}
	
	/**
	 * The dialog can't be cancelled with back or an outside touch, so its one button is the only
	 * way out, and that button leads to MainActivity.
	 */
	public void handleError(String title, String message, String button, int icon){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

		// set title
	    alertDialogBuilder.setTitle(title);
	    
	    // set dialog message
	    alertDialogBuilder
			.setMessage(message)
			.setIcon(icon)
			.setCancelable(false)
			.setPositiveButton(button,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.dismiss();
					Intent intent = new Intent(mContext, MainActivity.class);
					// With CLEAR_TOP, any activities above an existing MainActivity in the task
					// are closed, so back from there does not return to this screen.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mContext.startActivity(intent);					
				}
			  });
	    
	 	// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
	 
		// show it
		alertDialog.show();
	}
	
	public void showWarning(String title, int msg, String button){		
		//Get message resource from xml file
		String message = mContext.getResources().getString(msg);		
		showWarning(title, message, button);
	}
	
	/**
	 * The warning variants differ from showMessage only in using the warning icon.
	 */
	public void showWarning(String title, String msg, String button){		
		showMessage(title, msg, button, R.drawable.ic_dialog_warning);		
	}
	
	public void showWarning(String title, String msg, String button, boolean exeFinish){		
		showMessage(title, msg, button, R.drawable.ic_dialog_warning, exeFinish);		
	}
	
	public void showMessage(String title, String msg, String button){
		showMessage(title, msg, button, R.drawable.ic_dialog_info);
	}
	
	/**
	 * The fourth argument is passed on as the dialog icon, and this dialog never finishes the
	 * activity.
	 */
	public void showMessage(String title, String msg, String button, int buttonId){
		showMessage(title, msg, button, buttonId, false);
	}
	
	/**
	 * Every message and warning overload ends here; the button only dismisses, and with exeFinish
	 * it also finishes mContext, which then must be an Activity or the cast fails.
	 */
	public void showMessage(final String title, String msg, final String button, final int icon, final boolean exeFinish){
		String IPADDRESS_PATTERN = 
				"\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}";
		String msg1 = msg.replaceAll(IPADDRESS_PATTERN, "x.x.x.x");		
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
 
		// set title
		alertDialogBuilder.setTitle(title);
 
		// set dialog message
		alertDialogBuilder
			.setMessage(msg1)
			.setIcon(icon)
			.setCancelable(false)
			.setPositiveButton(button,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					// close the dialog, and the current activity if requested
					dialog.dismiss();
					
					if (exeFinish){
						Activity activity = (Activity) mContext;
						activity.finish();
					}
				}
			  });
 
			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();
 
			// show it
			alertDialog.show();
	}
	
	public void toastMakeText(String msg){
		Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Treats the device as an emulator only when the build's manufacturer string is exactly
	 * "unknown".
	 */
	public Boolean isEmulator(){
		return Build.MANUFACTURER.equals("unknown"); 
	}

	/**
	 * True only while a debugger is attached at the moment of the call.
	 */
	public Boolean isDevelopment2(){
		if (Debug.isDebuggerConnected()) {
		    return true;
		} else {
		    return false;
		}
	}
	
	/**
	 * Only the exact, case-sensitive value "yes" selects the special marker; otherwise the result
	 * is the full weekday name in the default locale followed by " Schedule", e.g. "Monday
	 * Schedule".
	 */
	public String getArrivalDateSubtitle(Date selected_date, String is_special){
		String subtitle;
		if (is_special.equals("yes")) 
			subtitle = "***";
		else {
			
			DateFormat df3 = new SimpleDateFormat("EEEE");
			String dow = df3.format(selected_date);
			subtitle = dow + " Schedule" ;
		}
		return subtitle;
	}
	
	/**
	 * Makes the same choice as the overload above, but both texts come from the given context's
	 * string resources, so they follow its translations.
	 */
	public String getArrivalDateSubtitle(Date selected_date, String is_special, Context context){
		String subtitle;
		if (is_special.equals("yes")) 
			subtitle = context.getString(R.string.modified_schedule);
		else {
			
			DateFormat df3 = new SimpleDateFormat("EEEE");
			String dow = df3.format(selected_date);
			String xml_schedule = context.getString(R.string.schedule);
			subtitle = dow + " " + xml_schedule;
		}
		return subtitle;
	}
	
	public int getArrivalDateIcon(Date selected_date){
		int icon = 0;
		Calendar c = Calendar.getInstance();
		c.setTime(selected_date);
		// DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7) in the default time zone, and each
		// value maps to one weekday drawable.
		int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
		switch (dayOfWeek){
		case Calendar.SUNDAY:
			icon = R.drawable.ic_icon_sun;
			break;
		case Calendar.MONDAY:
			icon = R.drawable.ic_icon_mon;
			break;
		case Calendar.TUESDAY:
			icon = R.drawable.ic_icon_tue;
			break;
		case Calendar.WEDNESDAY:
			icon = R.drawable.ic_icon_wed;
			break;
		case Calendar.THURSDAY:
			icon = R.drawable.ic_icon_thu;
			break;
		case Calendar.FRIDAY:
			icon = R.drawable.ic_icon_fri;
			break;
		case Calendar.SATURDAY:
			icon = R.drawable.ic_icon_sat;
			break;
		default:
			break;
		}
		
		return icon;
	}
	
}
