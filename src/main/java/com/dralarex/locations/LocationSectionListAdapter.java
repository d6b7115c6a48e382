/*
 * Adapts a LocationsList to an expandable list. Each LocationGroup is a group headed by an
 * inflated subheader TextView showing its title. The group's child rows are drawn by a
 * LocationListAdapter built for it in the constructor. Child counts and items come straight from
 * the LocationGroup, while child views come from the matching adapter, so the two must agree on
 * order and size.
 */
package com.dralarex.locations;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.dralarex.android.lfcuv2.R;

import java.util.ArrayList;

/**
 * One group per LocationGroup, headed by its title. Each group's rows come from a
 * LocationListAdapter over that group's locations.
 */
public class LocationSectionListAdapter extends BaseExpandableListAdapter {
	private Context context;
	private LocationsList data;
	/**
	 * Holds one adapter per group, at the same index as its group. The list is filled once, so
	 * groups added to data later have no adapter.
	 */
	private ArrayList<LocationListAdapter> adapters = new ArrayList<LocationListAdapter>();

	public LocationSectionListAdapter(Context context, LocationsList data) {
		this.context = context;
		this.data = data;
		for (int i = 0; i < data.size(); i++) {
			adapters.add(new LocationListAdapter(context, R.layout.location_list_item, data.get(i).getLocations()));
		}
	}

	@Override
	public LocationItem getChild(int groupPosition, int childPosition) {
		return data.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, which is why hasStableIds returns false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		// convertView is passed through unchanged, so a recycled view must be a row that
		// LocationListAdapter made.
		return adapters.get(groupPosition).getView(childPosition, convertView, parent);
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return data.get(groupPosition).size();
	}

	@Override
	public LocationGroup getGroup(int groupPosition) {
		return data.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return data.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent; the cast below requires the layout's root to be a
			// TextView.
			convertView = inflater.inflate(R.layout.subheader, null);
		}
		((TextView) convertView).setText(getGroup(groupPosition).getTitle());
		return convertView;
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
