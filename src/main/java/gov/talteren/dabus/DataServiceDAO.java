/*
 * Carries one data-service result: a list of rows, each a map of string keys to string values, an
 * error message, and a message type that stays "warning" until set otherwise.
 */
package gov.talteren.dabus;

import java.util.ArrayList;
import java.util.HashMap;

public class DataServiceDAO{
	private String _errMessage;
    private ArrayList<HashMap<String, String>> _arrayList;
    private String messageType = "warning";
    public String getErrMessage() {
		return _errMessage;
	}
	public void setErrMessage(String errMessage) {
		_errMessage = errMessage;
	}
	public ArrayList<HashMap<String, String>> getArrayList() {
		return _arrayList;
	}
	public void setArrayList(ArrayList<HashMap<String, String>> mArrayList) {
		_arrayList = mArrayList;
	}
	public String getMessageType() {
		return messageType;
	}
	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}
}
