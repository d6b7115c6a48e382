/*
 * Holds one location as a map of attributes plus two lists of extra lines, and builds HTML
 * fragments from them for list rows. set and get lowercase the key, so "Name" and "name" name the
 * same entry and a later set overwrites an earlier one.
 */
package com.dralarex.locations;

import android.text.Html;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class LocationItem implements Serializable {
	private static final long serialVersionUID = 4316247567706490857L;
	private HashMap<String, String> attributes;
	private ArrayList<String> details;
	private ArrayList<String> addressDetails;
	private String text;

	public LocationItem() {
		attributes = new HashMap<String, String>();
		details = new ArrayList<String>();
		addressDetails = new ArrayList<String>();
	}

	public void set(String attribute, String value) {
		String lowercase = attribute.toLowerCase();
		attributes.put(lowercase, value);
	}

	public String get(String type) {
		return attributes.get(type.toLowerCase());
	}

	/**
	 * The name is wrapped in bold tags and followed by the address block built in infoString.
	 */
	public String htmlString() {
		String output = "<b>" + attributes.get("name") + "</b><br />";

		output += infoString();
		return output;
	}

	public String infoString() {
		String output = "";

		// Add any address details
		for (String details : addressDetails)
			output += details + "<br />";

		// Construct the address line and then add on to the output string
		String address = attributes.get("street");
		String address2 = attributes.get("street2");
		// The second street line is added only when it has non-blank text.
		if (address2 != null && address2.trim().length() != 0)
			address += "<br/>" + attributes.get("street2");
		output += address + "<br />";

		String city = attributes.get("city");
		// Example: city "Austin", state "TX", zip "78701" gives "Austin, TX 78701". An empty city
		// drops the comma and gives "TX 78701".
		city = (city != null && city.length() != 0) ? city + ", " : "";
		output += city + attributes.get("state") + " " + attributes.get("zip");

		// Check to see if the other attributes are present, if so add them to
		// the output string.
		String[] otherAttributes = { "phone", "fax", "directions" };
		// labels pairs with otherAttributes by index, so only the fax line gets a prefix; missing
		// or empty values add no line.
		String[] labels = { "", "Fax: ", "" };
		for (int i = 0; i < otherAttributes.length; i++) {
			String attribute = otherAttributes[i];
			String value = attributes.get(attribute);
			if (value != null && value.length() != 0)
				output += "<br/>" + labels[i] + value;
		}

		// Add in distance info if available
		String distance = attributes.get("distance");
		// These lookups skip the lowercasing in get, so the key literals must stay lowercase to
		// match what set stored.
		String units = attributes.get("distanceunit");
		if (distance != null && distance.length() != 0)
			output += "<br/>" + distance + (units != null ? " " + units : "");

		return output;
	}

	public String htmlDetails() {
		String output = "";

		for (String detail : details) {
			// Concatenation turns the parsed Spanned into plain text, so any markup in a detail is
			// dropped. The trim removes only whitespace, not the trailing break tag.
			output += Html.fromHtml(detail) + "<br/>";
		}

		return output.trim();
	}

	/**
	 * The value is stored as a String, so a null argument throws.
	 */
	public void setText(CharSequence text) {
		this.text = text.toString();
	}

	public CharSequence getText() {
		return text;
	}

	public void setDetails(ArrayList<String> details)
	{
		// The list is kept by reference, not copied.
		this.details = details;
	}
	
	public ArrayList<String> getDetails()
	{
		return details;
	}
	
	public void setAddressDetails(ArrayList<String> addressDetails)
	{
		this.addressDetails = addressDetails;
	}
	
	public ArrayList<String> getAddressDetails()
	{
		return addressDetails;
	}
}
