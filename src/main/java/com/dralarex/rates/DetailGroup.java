/*
 * Named, serializable, ordered list of Details. RatesSectionListAdapter shows each one as an
 * expandable section, with its list position shifted up by one.
 */
package com.dralarex.rates;

import java.io.Serializable;
import java.util.ArrayList;

public class DetailGroup implements Serializable {
	private static final long serialVersionUID = -519085674900635360L;

	private String name;
	private ArrayList<Details> details;

	public DetailGroup(String name) {
		this.name = name;
		details = new ArrayList<Details>();
	}

	public String getName() {
		return name;
	}

	public ArrayList<Details> getDetails() {
		return details;
	}

	public void addDetails(Details theDetails) {
		details.add(theDetails);
	}

}
