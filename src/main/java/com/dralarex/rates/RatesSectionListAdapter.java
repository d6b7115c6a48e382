/*
 * Shows RatesData as an expandable list with getDetailGroups().size() + 2 groups. Position 0 holds
 * the effective date, positions 1 to n map to DetailGroup n-1, and the last position holds all
 * disclaimers in one child. Every child view is a TableLayout that is cleared and rebuilt on each
 * call. Groups without a title get a blank View instead of a header. Group types keep blank and
 * titled headers from being recycled into each other.
 */
package com.dralarex.rates;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dralarex.android.lfcuv2.R;

import java.util.ArrayList;

public class RatesSectionListAdapter extends BaseExpandableListAdapter {
	RatesData data;
	Context context;
	int layoutID;

	public RatesSectionListAdapter(Context context, RatesData data, int layoutID) {
		this.context = context;
		this.data = data;
		this.layoutID = layoutID;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		Object ret = null;

		ArrayList<DetailGroup> groups = data.getDetailGroups();

		// Example with 3 groups: positions 1 to 3 map to indices 0 to 2, while position 0 and
		// position 4 (the disclaimer group) return null.
		if (groupPosition == 0 || groupPosition > groups.size())
			return ret;

		return data.getDetailGroups().get(groupPosition - 1).getDetails()
				.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Every id is 0, which matches hasStableIds returning false.
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(layoutID, null);
		}

		TableLayout container = (TableLayout) convertView;
		// A recycled table still holds the rows of its previous child, so it is emptied before it
		// is filled again.
		container.removeAllViews();
		LayoutInflater inflator = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A null child means the date group or the disclaimer group, and the two branches below
		// tell them apart by position.
		Object child = getChild(groupPosition, childPosition);
		if (child != null) {
			Details details = (Details) child;

			// Check to see if the section has a title
			if (details.getTitle() != null
					&& details.getTitle().length() != 0) {
				String title = "<b>" + details.getTitle() + "</b>";

				// Add the section title
				TextView textview = (TextView) inflator.inflate(
						R.layout.textview, null);

				// Put the data into the fields and display
				textview.setText(Html.fromHtml(title));
				container.addView(textview);
			}

			int count = details.size();
			for (int i = 0; i < count; i++) {
				String[] values = details.getValue(i);

				// Inflate a new View for the TableRow
				TableRow view = (TableRow) inflator.inflate(R.layout.tablerow,
						null);

				// Put the data into the fields and display
				TextView textview = (TextView) view.findViewById(R.id.label);
				textview.setText(Html.fromHtml(values[0]));

				textview = (TextView) view.findViewById(R.id.value);
				textview.setText(Html.fromHtml(values[1]));
				container.addView(view);
			}
		} else if (groupPosition == 0) {
			TextView textview = (TextView) inflator.inflate(R.layout.textview,
					null);

			String date = data.getEffectiveDate();
			// getChildrenCount reports no child when the trimmed date is empty, so this branch
			// normally sees a non-blank date.
			if (date.length() != 0) {
				textview.setText("Rates are effective: " + date);
				container.addView(textview);
			}
		} else {
			// All disclaimers are stacked as separate TextViews inside the single child that
			// getChildrenCount gives the last group.
			ArrayList<String> items = data.getDisclaimers();
			for (int i = 0; i < items.size(); i++) {
				TextView textview = (TextView) inflator.inflate(
						R.layout.textview, null);
				textview.setTextSize(context
						.getResources().getDimension(R.dimen.disclaimerTextSize));
				String disclaimerText = items.get(i);
				// Decoding twice turns escaped markup such as "&lt;b&gt;" into tags on the first
				// pass and strips those tags on the second. The shown text is plain, with no
				// styling.
				disclaimerText = Html.fromHtml(Html.fromHtml(disclaimerText).toString()).toString();
				textview.setText(disclaimerText);
				container.addView(textview);
			}
		}

		// Padding is saved and restored around setBackgroundResource, which can reset it, as in
		// the location list rows.
		int initialLeft = convertView.getPaddingLeft();
		int initialRight = convertView.getPaddingRight();
		int initialTop = convertView.getPaddingTop();
		int initialBottom = convertView.getPaddingBottom();

		// Rows are shaded by child position: even children use menuBG and odd children use
		// menuAltBG.
		if (childPosition % 2 == 0)
			convertView.setBackgroundResource(R.color.menuBG);
		else
			convertView.setBackgroundResource(R.color.menuAltBG);

		convertView.setPadding(initialLeft, initialTop, initialRight,
				initialBottom);

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		ArrayList<DetailGroup> groups = data.getDetailGroups();
		// The default of 1 covers the disclaimer group, whose disclaimers all share one child
		// view.
		int count = 1;

		if (groupPosition == 0 || groupPosition - 1 >= groups.size()) {
			if (groupPosition == 0) {
				// Example: a date of "  " trims to empty and gives 0 children, while any non-blank
				// date gives 1.
				count = data.getEffectiveDate().trim().length() == 0 ? 0 : 1;
			}
		} else {
			count = data.getDetailGroups().get(groupPosition - 1).getDetails()
					.size();
		}
		return count;
	}

	@Override
	public Object getGroup(int groupPosition) {
		ArrayList<DetailGroup> groups = data.getDetailGroups();
		if (groupPosition == 0 || groupPosition > groups.size())
			return null;

		return data.getDetailGroups().get(groupPosition - 1);
	}

	@Override
	public int getGroupCount() {
		// The extra 2 are the effective-date group at the front and the disclaimer group at the
		// end.
		return data.getDetailGroups().size() + 2;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		Object group = getGroup(groupPosition);
		String groupTitle = "";

		if (group != null) {
			groupTitle = ((DetailGroup) group).getName();
		}

		View view;
		// The date and disclaimer groups have no DetailGroup, so their title stays empty and they
		// get a bare View with no visible header.
		if (groupTitle.length() == 0) {
			if (convertView == null)
				view = new View(context);
			else
				view = convertView;
		} else {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(
						R.layout.subheader, null);
			}
			// The subheader layout's root is cast directly to TextView, so it must be a TextView.
			TextView title = (TextView) convertView;
			title.setText(groupTitle);
			view = convertView;
		}

		return view;
	}

	@Override
	public int getGroupTypeCount() {
		// Two types matching getGroupType mean a blank View is never passed back as convertView
		// for a titled header, which the TextView cast relies on.
		return 2;
	}

	@Override
	public int getGroupType(int groupPosition) {
		Object group = getGroup(groupPosition);
		String groupTitle = "";

		if (group != null) {
			groupTitle = ((DetailGroup) group).getName();
		}

		return groupTitle.length() == 0 ? 0 : 1;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
