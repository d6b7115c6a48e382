/*
 * Titled set of label/value rows for one rate entry. getValue(i) returns the pair as {label,
 * value}, and an index outside 0 to size()-1 throws.
 */
package com.dralarex.rates;

import java.io.Serializable;
import java.util.ArrayList;

public class Details implements Serializable {
	private static final long serialVersionUID = 5008425011325330936L;
	private String title;
	// Parallel lists keep the label/value pairs in insertion order
	private ArrayList<String> labels;
	private ArrayList<String> values;

	public Details(String title) {
		this.title = title;
		labels = new ArrayList<String>();
		values = new ArrayList<String>();
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Both lists are appended together so that index i always pairs a label with its value.
	 */
	public void addValues(String label, String value) {
		labels.add(label);
		values.add(value);
	}

	public String[] getValue(int i) {
		return new String[]{labels.get(i), values.get(i)};
	}
	
	public int size()
	{
		return labels.size();
	}
}
