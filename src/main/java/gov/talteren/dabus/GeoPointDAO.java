/*
 * Plain holder pairing a list of GeoPoints with an error message; both fields start null and are
 * set and read only through these accessors.
 */
package gov.talteren.dabus;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;

//Holds a list of GeoPoints and an error message

public class GeoPointDAO {
	private ArrayList<GeoPoint> _arrayList;
	private String _errMessage;
	
	public String getErrMessage() {
		return _errMessage;
	}

	public void setErrMessage(String errMessage) {
		this._errMessage = errMessage;
	}

	public ArrayList<GeoPoint> getArrayList()
	{
		return _arrayList;
	}
	
	public void setArrayList(ArrayList<GeoPoint> mArrayList)
	{
		_arrayList = mArrayList;
	}
}
