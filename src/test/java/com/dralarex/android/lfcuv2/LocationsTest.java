/*
 * Robolectric tests of the locations flow. They cover the menu rows, zip and city-state searches,
 * near-me searches driven by shadowed LocationManager fixes and timers, and the detail, map and
 * directions screens. Each search ends in an ActivitySearchResults whose "data" extra is a
 * LocationsList. groups() reduces that list to title(count) pairs, so one assertion checks both
 * group order and sizes. server.requests() checks the exact query that was sent.
 */
package com.dralarex.android.lfcuv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dralarex.locations.LocationItem;
import com.dralarex.locations.LocationsList;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

public class LocationsTest extends AppTestCase {

	/**
	 * The URL the menu and near-me screens are expected to pass on as "query".
	 */
	private static String locator() {
		return "http://" + str(R.string.host) + "/msestks?stk=locator";
	}

	/**
	 * Starts the address search directly with any stack URL, so a test can point it at the wrong
	 * stack.
	 */
	private static ActivityLocationByAddress addressSearch(String query) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityLocationByAddress.class);
		intent.putExtra("query", query);
		return start(ActivityLocationByAddress.class, intent);
	}

	private static void type(android.app.Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	/**
	 * Example: a Branches group with 1 item and an ATMs group with 1 item give
	 * "Branches(1)ATMs(1)"; an empty list gives "".
	 */
	private static String groups(LocationsList data) {
		String names = "";
		for (int i = 0; i < data.size(); i++)
			names += data.get(i).getTitle() + "(" + data.get(i).size() + ")";
		return names;
	}

	/**
	 * Fails unless the next started activity is ActivitySearchResults, then returns the
	 * LocationsList it was given.
	 */
	private static LocationsList results(android.app.Activity from) {
		return (LocationsList) startNext(from, ActivitySearchResults.class).getIntent().getSerializableExtra("data");
	}

	/**
	 * Dismissing means a later shownDialog call waits for a new showing dialog instead of
	 * returning this one.
	 */
	private static String dismissedTitle() {
		AlertDialog dialog = shownDialog();
		dialog.dismiss();
		return titleOf(dialog).toString();
	}

	private static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Builds a GPS fix at fixed coordinates, dated age milliseconds ago, so a test can make it
	 * fresh or stale.
	 */
	private static Location fix(long age) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(30.27);
		fix.setLongitude(-97.74);
		fix.setTime(System.currentTimeMillis() - age);
		return fix;
	}

	@Test
	public void menuRowsSearchBranchesAndAtmsAndOpenTheAddressSearch() {
		ActivityLocationsMenu menu = start(ActivityLocationsMenu.class);
		ListView rows = (ListView) menu.findViewById(R.id.listView1);
		shadowOf(rows).performItemClick(0);
		ActivitySearchResults branches = startNext(menu, ActivitySearchResults.class);
		assertEquals("Branches", ((TextView) branches.findViewById(R.id.subheader)).getText().toString());
		ExpandableListView list = (ExpandableListView) branches.findViewById(R.id.expandableListView1);
		// Clicking flat position 0, the first group's header, expands that group so its five rows
		// can be counted.
		list.performItemClick(null, 0, 0);
		assertTrue(list.isGroupExpanded(0));
		assertEquals(5, list.getExpandableListAdapter().getChildrenCount(0));

		shadowOf(rows).performItemClick(1);
		// The ATMs row returns a single ATMs group.
		assertEquals("ATMs(5)", groups(results(menu)));

		shadowOf(rows).performItemClick(2);
		Intent address = nextStarted(menu);
		assertEquals(ActivityLocationByAddress.class.getName(), address.getComponent().getClassName());
		assertEquals(locator(), address.getStringExtra("query"));
	}

	@Test
	public void addressSearchByZipOrCityAndStateWithTheTickedTypes() {
		ActivityLocationByAddress search = addressSearch(locator());
		search.findViewById(R.id.zipSearchBtn).performClick();
		// Neither zip nor city is filled in, so the search stops at the missingLocation dialog and
		// starts nothing.
		assertEquals(str(R.string.missingLocation), dismissedTitle());

		type(search, R.id.zipText, "78701");
		search.findViewById(R.id.zipSearchBtn).performClick();
		assertEquals("Branches(1)ATMs(1)", groups(results(search)));

		type(search, R.id.cityText, "Austin");
		((Spinner) search.findViewById(R.id.stateSpinner)).setSelection(
				Arrays.asList(search.getResources().getStringArray(R.array.statesAbbrev)).indexOf("TX"));
		((LinearLayout) search.findViewById(R.id.optionsContainer)).getChildAt(1).performClick();
		search.findViewById(R.id.addressSearchBtn).performClick();
		assertEquals("Branches(2)", groups(results(search)));
		// Each ticked type is followed by a comma, so a single type still ends with one.
		assertTrue(server.requests().contains("GET /msestks?stk=locator&options=branch,&city=Austin&state=TX"));
	}

	@Test
	public void addressSearchReportsServerErrorsNoResultsAndParseFailures() {
		ActivityLocationByAddress search = addressSearch(locator());
		type(search, R.id.cityText, "Austin");
		search.findViewById(R.id.zipSearchBtn).performClick();
		// A city without a state does not count for the zip button, which shows the same
		// missing-location text, checked here word for word.
		assertEquals("Please enter a city and state or a zip code.", dismissedTitle());

		type(search, R.id.zipText, "00000");
		search.findViewById(R.id.zipSearchBtn).performClick();
		// This zip makes the server return no locations, so a noResults dialog appears instead of
		// a results screen.
		assertEquals(str(R.string.noResults), dismissedTitle());

		// An answer from a non-locator stack cannot be parsed. The result is a parseError toast
		// and no started activity.
		ActivityLocationByAddress wrongStack = addressSearch("http://" + str(R.string.host) + "/msestks?stk=aboutus");
		type(wrongStack, R.id.zipText, "78701");
		wrongStack.findViewById(R.id.zipSearchBtn).performClick();
		waitFor(() -> str(R.string.parseError).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, shadowOf(wrongStack).getNextStartedActivity());
	}

	@Test
	public void nearMeSearchesWithARecentFixOrTheNextUpdate() {
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// A fix one second old is used at once. The request carries lat and long and no radius.
		shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(1000));
		ActivityLocationByAddress search = addressSearch(locator());
		button(search, R.string.searchNearMeBtn).performClick();
		assertEquals("Branches(3)ATMs(3)", groups(results(search)));
		assertTrue(server.requests().contains("GET /msestks?stk=locator&options=branch,atm,&lat=30.27&long=-97.74"));

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySearchOptions.class);
		intent.putExtra("query", locator());
		ActivitySearchOptions options = start(ActivitySearchOptions.class, intent);
		// With no last known fix, Continue waits. The simulated update starts the search, and this
		// screen's request adds radius=25.
		shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		button(options, R.string.continueBtn).performClick();
		shadowOf(locationManager()).simulateLocation(fix(0));
		assertEquals("Branches(3)ATMs(3)", groups(results(options)));
		assertTrue(server.requests().contains("GET /msestks?stk=locator&options=branch,atm,&radius=25&lat=30.27&long=-97.74"));
	}

	@Test
	public void nearMeIgnoresAStaleFixAndReportsNoProviderAndTheTimeout() {
		LocationManager manager = locationManager();
		// With both providers off, the near-me button shows locationError at once, as the dialog's
		// message rather than its title.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		ActivityLocationByAddress search = addressSearch(locator());
		button(search, R.string.searchNearMeBtn).performClick();
		assertEquals(str(R.string.locationError), shadowOf(shownDialog()).getMessage().toString());
		shownDialog().dismiss();

		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// A fix 61 seconds old is ignored, so the search registers for GPS updates instead.
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(61000));
		button(search, R.string.searchNearMeBtn).performClick();
		assertEquals(1, shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		// After 10 seconds without a fix, the network provider is listened to as well.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(1, shadowOf(manager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
		// After a further 60 seconds the search gives up. It removes every listener, shows
		// locationError as a title, and starts no results screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals(str(R.string.locationError), dismissedTitle());
		assertEquals(0, shadowOf(manager).getLocationUpdateListeners().size());
		assertEquals(null, shadowOf(search).getNextStartedActivity());

		// With the network provider off, GPS alone is still listened to after 10 seconds, and the
		// same timeout still reports locationError.
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		button(search, R.string.searchNearMeBtn).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(1, shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals(str(R.string.locationError), dismissedTitle());
	}

	/**
	 * Finds a location by name in the first group; the AssertionError names the one that was
	 * missing.
	 */
	private static LocationItem branch(LocationsList data, String name) {
		for (LocationItem item : data.get(0).getLocations())
			if (item.get("name").equals(name))
				return item;
		throw new AssertionError(name);
	}

	@Test
	public void resultDetailShowsTheLocationItsMapAndDirections() {
		ActivityLocationsMenu menu = start(ActivityLocationsMenu.class);
		shadowOf((ListView) menu.findViewById(R.id.listView1)).performItemClick(0);
		ActivitySearchResults results = startNext(menu, ActivitySearchResults.class);
		ExpandableListView list = (ExpandableListView) results.findViewById(R.id.expandableListView1);
		shadowOf(list).performItemClick(1);
		ActivityLocationDetail detail = startNext(results, ActivityLocationDetail.class);
		assertEquals("Downtown Branch", ((TextView) detail.findViewById(R.id.subheader)).getText().toString());
		assertTrue(shadowOf((WebView) detail.findViewById(R.id.addressView)).getLastLoadData().data.contains("78701"));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.detailsContainer).getVisibility());

		button(detail, R.string.showDirections).performClick();
		// With coordinates, directions go to "lat,long" with the comma encoded as %2C and an empty
		// start address.
		assertEquals("http://maps.google.com/maps?saddr=&daddr=30.2747%2C-97.7404", nextStarted(detail).getDataString());
		button(detail, R.string.showOnMap).performClick();
		ActivityMapView map = startNext(detail, ActivityMapView.class);
		MapView mapView = (MapView) map.findViewById(R.id.mapView);
		ItemizedOverlay<?> marker = (ItemizedOverlay<?>) mapView.getOverlays().get(0);
		assertEquals(1, marker.size());
		// A tap at the marker's point opens a dialog whose OK button starts directions to the
		// encoded street address.
		marker.onTap(new com.google.android.maps.GeoPoint(30274000, -97740000), mapView);
		shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(nextStarted(map).getDataString().endsWith("daddr=" + Uri.encode("1200 Congress Ave Austin, TX 78701")));

		LocationsList data = (LocationsList) results.getIntent().getSerializableExtra("data");
		Intent noCoordinates = new Intent(RuntimeEnvironment.getApplication(), ActivityLocationDetail.class);
		noCoordinates.putExtra("data", branch(data, "Round Rock Branch"));
		ActivityLocationDetail plain = start(ActivityLocationDetail.class, noCoordinates);
		// This branch's detail screen hides detailsContainer.
		assertEquals(View.GONE, plain.findViewById(R.id.detailsContainer).getVisibility());
		noCoordinates.putExtra("data", branch(data, "Cedar Park Branch"));
		ActivityLocationDetail street = start(ActivityLocationDetail.class, noCoordinates);
		button(street, R.string.showDirections).performClick();
		// For this branch, directions go to the encoded street address. The map screen toasts
		// locationError followed by that same address.
		String cut = "1890 Ranch to Market Road 143 Cedar Park, TX 78613";
		assertEquals("http://maps.google.com/maps?saddr=&daddr=" + Uri.encode(cut), nextStarted(street).getDataString());
		button(street, R.string.showOnMap).performClick();
		startNext(street, ActivityMapView.class);
		assertEquals(str(R.string.locationError) + ": " + cut, ShadowToast.getTextOfLatestToast());
	}
}
