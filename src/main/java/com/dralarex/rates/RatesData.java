/*
 * Serializable rate sheet: a name, an effective date, ordered DetailGroups and disclaimer strings.
 * The getters return the live lists.
 */
package com.dralarex.rates;

import java.io.Serializable;
import java.util.ArrayList;

public class RatesData implements Serializable {
	private static final long serialVersionUID = -4345225628276085097L;

	private String name;
	private ArrayList<DetailGroup> detailGroups;
	private String effectiveDate;
	private ArrayList<String> disclaimers;

	public RatesData(String title) {
		name = title;
		// The date starts as an empty string, not null, because RatesSectionListAdapter calls
		// length() and trim() on it without a null check.
		setEffectiveDate("");
		detailGroups = new ArrayList<DetailGroup>();
		disclaimers = new ArrayList<String>();
	}

	public String getName() {
		return name;
	}

	public void setEffectiveDate(String date) {
		effectiveDate = date;
	}

	public String getEffectiveDate() {
		return effectiveDate;
	}

	public void addDetailGroup(DetailGroup detailGroup) {
		detailGroups.add(detailGroup);
	}

	public ArrayList<DetailGroup> getDetailGroups() {
		return detailGroups;
	}

	public void addDisclaimers(String disclaimer) {
		disclaimers.add(disclaimer);
	}

	public ArrayList<String> getDisclaimers() {
		return disclaimers;
	}
}
