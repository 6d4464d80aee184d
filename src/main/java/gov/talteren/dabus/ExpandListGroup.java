/*
 * Pairs a heading with the ExpandListArrival rows under it. Both are null until set. setItems
 * keeps the list it is given, so later changes to that list show here.
 */
package gov.talteren.dabus;

import java.util.ArrayList;

/**
 * A group of the arrivals list: its heading and its rows.
 */
public class ExpandListGroup {
	private String name;
	private ArrayList<ExpandListArrival> items;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<ExpandListArrival> getItems() {
		return items;
	}

	public void setItems(ArrayList<ExpandListArrival> items) {
		this.items = items;
	}
}
