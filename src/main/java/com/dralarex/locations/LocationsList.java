/*
 * Serializable, so one search's results can travel between screens in an Intent. Holds
 * LocationGroups in insertion order, plus an optional server error message that stays null unless
 * set.
 */
package com.dralarex.locations;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The LocationGroups of one search in order, or the server's error message.
 */
public class LocationsList implements Serializable {
	private static final long serialVersionUID = 1L;
	private ArrayList<LocationGroup> groups = new ArrayList<LocationGroup>();
	private String errorMessage;

	public void add(LocationGroup group) {
		groups.add(group);
	}

	public LocationGroup get(int i) {
		return groups.get(i);
	}

	public int size() {
		return groups.size();
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
