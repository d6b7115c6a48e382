/*
 * Titled, serializable, ordered list of LocationItem. getLocations returns the backing list
 * itself, so changes made through it show up in get and size.
 */
package com.dralarex.locations;

import java.io.Serializable;
import java.util.ArrayList;

public class LocationGroup implements Serializable {
	private static final long serialVersionUID = 7046803764984196266L;
	private ArrayList<LocationItem> locations;
	private String title;

	public LocationGroup(String title) {
		this.title = title;
		locations = new ArrayList<LocationItem>();
	}

	public String getTitle() {
		return title;
	}

	public void add(LocationItem item) {
		locations.add(item);
	}

	public LocationItem get(int i) {
		return locations.get(i);
	}

	public int size() {
		return locations.size();
	}
	
	public ArrayList<LocationItem> getLocations()
	{
		return locations;
	}
}
