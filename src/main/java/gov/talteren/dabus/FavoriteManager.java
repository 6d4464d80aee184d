/*
 * Keeps the user's favorite stops in a TreeMap keyed by the integer stop code, so the list comes
 * back in ascending code order, and saves the whole map to a private app file with Java object
 * serialization. The constructor loads the file once. Each addStop or removeStop changes the map
 * in memory and then rewrites the full file. If the file is missing or cannot be read, the result
 * is an empty map, so on first run there are simply no favorites.
 */
package gov.talteren.dabus;

import android.app.Activity;
import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.SortedMap;
import java.util.TreeMap;

public class FavoriteManager {

	private final static String mFileName = "favorites.map";
	/**
	 * Replaced in the constructor by the loaded map; keys are parsed stop codes and values are the
	 * stop field maps given to addStop.
	 */
	private SortedMap<Integer, HashMap<String, String>> mSortedMap = new TreeMap<Integer, HashMap<String, String>>();
	private Activity mActivity;

	public FavoriteManager(Activity activity) {
		mActivity = activity;
		mSortedMap = deserializeObject();
	}

	/**
	 * Builds a new list from the map's values in ascending stop-code order; removing from the list
	 * leaves the map untouched, but the HashMaps inside are the same objects.
	 */
	public ArrayList<HashMap<String, String>> getStopArrayList() {
		ArrayList<HashMap<String, String>> stopArrayList = new ArrayList<HashMap<String, String>>();
		stopArrayList.addAll(mSortedMap.values());
		return stopArrayList;
	}

	public void addStop(HashMap<String, String> stopHashMap) {
		// stop_code must parse as an int, or parseInt throws before anything is stored; saving a
		// stop whose code is already present replaces the old entry rather than adding a
		// duplicate.
		Integer key = Integer.parseInt(stopHashMap.get("stop_code"));
		mSortedMap.put(key, stopHashMap);
		save();
	}

	public void removeStop(Integer stop_code) {
		mSortedMap.remove(stop_code);
		save();
	}

	public void save() {
		serializeObject();
	}

	/**
	 * Writes the entire current map over the file; I/O errors are only printed and are not
	 * reported to the caller.
	 */
	public void serializeObject() {
		try {
			FileOutputStream fos = mActivity.openFileOutput(mFileName,
					Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(mSortedMap);
			oos.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		}
	}

	/**
	 * Reads back the map written by serializeObject; a missing file, a read error or an unknown
	 * class all leave obj null, which becomes an empty TreeMap so callers never receive null.
	 */
	@SuppressWarnings("unchecked")
	public SortedMap<Integer, HashMap<String, String>> deserializeObject() {
		SortedMap<Integer, HashMap<String, String>> obj = null;
		try {
			FileInputStream fis = mActivity.openFileInput(mFileName);
			ObjectInputStream oin = new ObjectInputStream(fis);
			obj = (SortedMap<Integer, HashMap<String, String>>) oin
					.readObject();
			oin.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		} catch (ClassNotFoundException e3) {
			e3.printStackTrace();
		}
		if (obj == null) {
			obj = new TreeMap<Integer, HashMap<String, String>>();
		}
		return obj;
	}

}
