/*
 * Walks the rates screens against the test server and checks the strings a member would see.
 * Tapping a list row starts another ActivityRates whose "id" extra picks the next level; the last
 * level shows an expandable list of sections. A stopped server must end the screen with a
 * parse-error toast. A direct test of RatesSectionListAdapter fixes the section order: effective
 * date, one group per detail group, then disclaimers. Helpers flatten inflated views into lists of
 * TextView strings so assertions compare visible text.
 */
package com.dralarex.android.lfcuv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dralarex.rates.DetailGroup;
import com.dralarex.rates.Details;
import com.dralarex.rates.RatesData;
import com.dralarex.rates.RatesSectionListAdapter;
import com.dralarex.server.MobileServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class RatesTest extends AppTestCase {

	@Test
	public void drillsDownFromTheListsToADetailPage() {
		ActivityRates root = start(ActivityRates.class);
		assertEquals(List.of("Savings", "Loans"), labels(root));
		// Row 1 of the root (Loans) carries id "2", and row 1 of that list (Home Loans) carries id
		// "4".
		ActivityRates loans = open(root, 1, "2");
		assertEquals(List.of("Auto Loans", "Home Loans"), labels(loans));
		ActivityRates home = open(loans, 1, "4");

		assertEquals("Home Loans", ((TextView) home.findViewById(R.id.subheader)).getText().toString());
		ExpandableListAdapter rates = sections(home);
		// Section 0 holds the effective date, and the last section holds the disclaimer text. A
		// detail row lists its name, then each label and value in turn.
		assertEquals(List.of("Rates are effective: 06/01/2025"), texts(child(rates, 0, 0)));
		assertEquals(List.of("Fixed Rate Mortgages"), texts(group(rates, 1)));
		assertEquals(List.of("15 Year Fixed", "Rate", "5.875%", "APR", "6.102%"), texts(child(rates, 1, 1)));
		assertEquals(List.of("Rates assume a loan of $250,000 with 20% down. Not a commitment to lend."), texts(child(rates, 2, 0)));

		ActivityRates savings = open(root, 0, "1");
		assertEquals(List.of("Share Savings", "Dividend Rate", "0.25%", "APY", "0.25%"), texts(child(sections(savings), 1, 0)));
	}

	@Test
	public void failedFetchShowsParseError() {
		MobileServer.stop();
		ActivityRates rates = start(ActivityRates.class);
		// With no server, the fetch fails; the screen finishes and toasts parseError instead of
		// showing a list.
		waitFor(rates::isFinishing);
		assertEquals(str(R.string.parseError), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sectionsAreDateDetailGroupsThenDisclaimers() {
		RatesData data = new RatesData("Savings");
		DetailGroup group = new DetailGroup("Share Accounts");
		Details untitled = new Details("");
		untitled.addValues("Dividend Rate", "0.25%");
		group.addDetails(new Details("Share Savings"));
		group.addDetails(untitled);
		data.addDetailGroup(group);
		data.addDetailGroup(new DetailGroup(""));
		data.addDisclaimers("&lt;b&gt;APY&lt;/b&gt; = Annual Percentage Yield.");
		data.addDisclaimers("Rates may change.");
		// The data has a titled Details with no values, an untitled one with one pair, a group
		// with an empty name, and two disclaimers, one with escaped HTML.
		RatesSectionListAdapter adapter = new RatesSectionListAdapter(RuntimeEnvironment.getApplication(), data, R.layout.tablelayout);

		// Four groups: date, "Share Accounts", the empty-named group, disclaimers.
		assertEquals(4, adapter.getGroupCount());
		assertEquals(List.of("Share Accounts"), texts(group(adapter, 1)));
		// An empty group name yields no TextView at all.
		assertEquals(List.of(), texts(group(adapter, 2)));
		// The date group exists even with no effective date, but it has no children until a date
		// is set.
		assertEquals(0, adapter.getChildrenCount(0));
		assertEquals(2, adapter.getChildrenCount(1));
		// The untitled Details renders only its label and value.
		assertEquals(List.of("Dividend Rate", "0.25%"), texts(child(adapter, 1, 1)));
		assertEquals(0, adapter.getChildrenCount(2));
		assertEquals(1, adapter.getChildrenCount(3));
		// Disclaimers form one child with null data, and all of them are rendered in that single
		// view: the escaped "&lt;b&gt;APY&lt;/b&gt;" shows as plain "APY".
		assertNull(adapter.getChild(3, 0));
		assertEquals(List.of("APY = Annual Percentage Yield.", "Rates may change."), texts(child(adapter, 3, 0)));
		data.setEffectiveDate("06/01/2025");
		// The adapter reads RatesData on each call, so setting the date after construction adds
		// the date child.
		assertEquals(1, adapter.getChildrenCount(0));
	}

	/**
	 * Clicks row position, asserts the started intent targets ActivityRates with the expected "id"
	 * extra, then starts it.
	 */
	private static ActivityRates open(ActivityRates list, int position, String id) {
		((ListView) list.findViewById(R.id.listView1)).performItemClick(null, position, 0);
		Intent next = nextStarted(list);
		assertEquals(ActivityRates.class.getName(), next.getComponent().getClassName());
		assertEquals(id, next.getStringExtra("id"));
		return start(ActivityRates.class, next);
	}

	private static List<String> labels(ActivityRates rates) {
		// The list gets its adapter only after the rates data has loaded, so the test waits for it
		// first.
		waitFor(() -> ((ListView) rates.findViewById(R.id.listView1)).getAdapter() != null);
		ListView list = rates.findViewById(R.id.listView1);
		Adapter adapter = list.getAdapter();
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
			labels.addAll(texts(adapter.getView(i, null, list)));
		return labels;
	}

	private static ExpandableListAdapter sections(ActivityRates rates) {
		return ((ExpandableListView) rates.findViewById(R.id.expandableListView1)).getExpandableListAdapter();
	}

	private static View group(ExpandableListAdapter adapter, int group) {
		// A LinearLayout parent is supplied because the adapter inflates group and child views
		// into a parent; group views are asked for in the expanded state.
		return adapter.getGroupView(group, true, null, new LinearLayout(RuntimeEnvironment.getApplication()));
	}

	private static View child(ExpandableListAdapter adapter, int group, int child) {
		return adapter.getChildView(group, child, false, null, new LinearLayout(RuntimeEnvironment.getApplication()));
	}

	/**
	 * Depth-first walk: each TextView adds its text in child order, and other leaf views add
	 * nothing.
	 */
	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		if (view instanceof TextView)
			texts.add(((TextView) view).getText().toString());
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}
}
