/*
 * Checks LocationItem.infoString() on a full item, where the extra address detail leads and the
 * fax gets a "Fax: " label, and on a sparse one, where a blank STREET2, empty CITY and FAX and a
 * missing PHONE add nothing, and DISTANCE "2" without a unit stays bare.
 */
package com.dralarex.locations;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LocationItemTest {

	/**
	 * Arguments alternate key and value, so an odd count throws on the last key.
	 */
	private static LocationItem item(String... pairs) {
		LocationItem item = new LocationItem();
		for (int i = 0; i < pairs.length; i += 2)
			item.set(pairs[i], pairs[i + 1]);
		return item;
	}

	@Test
	public void infoStringJoinsTheAddressAndTheAttributesThatArePresent() {
		LocationItem full = item("STREET", "1 Main St", "STREET2", "Suite 2", "CITY", "Austin", "STATE", "TX", "ZIP", "78701",
				"PHONE", "555-0100", "FAX", "555-0101", "DISTANCE", "1.5", "DISTANCEUNIT", "miles");
		full.getAddressDetails().add("Inside the mall");
		assertEquals("Inside the mall<br />1 Main St<br/>Suite 2<br />Austin, TX 78701<br/>555-0100<br/>Fax: 555-0101<br/>1.5 miles",
				full.infoString());

		LocationItem bare = item("STREET", "1 Main St", "STREET2", " ", "CITY", "", "STATE", "TX", "ZIP", "78701",
				"FAX", "", "DISTANCE", "2");
		assertEquals("1 Main St<br />TX 78701<br/>2", bare.infoString());
	}
}
