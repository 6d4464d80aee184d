/*
 * Carries a data-service result as a plain list of strings together with an error message; both
 * stay null until set.
 */
package gov.talteren.dabus;

import java.util.ArrayList;

public class DataServiceSimpleDAO{
	private String _errMessage;
    private ArrayList<String> _arrayList;

    public String getErrMessage() {
		return _errMessage;
	}
	public void setErrMessage(String errMessage) {
		_errMessage = errMessage;
	}
	public ArrayList<String> getArrayList() {
		return _arrayList;
	}
	public void setArrayList(ArrayList<String> mArrayList) {
		_arrayList = mArrayList;
	}
}
