/*
 * Renders each LocationItem as a list row: the name and the infoString address block are parsed as
 * HTML into two TextViews. Row backgrounds alternate by position, and a recycled convertView is
 * reused when one is given.
 */
package com.dralarex.locations;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dralarex.android.lfcuv2.R;

import java.util.ArrayList;

public class LocationListAdapter extends ArrayAdapter<LocationItem> {
	
	private ArrayList<LocationItem> data;
	
	public LocationListAdapter(Context context, int textViewResourceId,
			ArrayList<LocationItem> objects) {
		super(context, textViewResourceId, objects);
		
		// The same list is handed to the superclass, so positions here match the adapter's count.
		data = objects;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.location_list_item, null);
        }
        
        // The padding is saved before the background is set because setting a drawable background
        // can reset a view's padding; it is put back at the end.
        int initialLeft = v.getPaddingLeft();
        int initialRight = v.getPaddingRight();
        int initialTop = v.getPaddingTop();
        int initialBottom = v.getPaddingBottom();
        
        LocationItem location = data.get(position);
        
        TextView title = (TextView) v.findViewById(R.id.locationTitle);
        title.setText(Html.fromHtml(location.get("name")));
        
        TextView text = (TextView) v.findViewById(R.id.locationInfo);
        String info = location.infoString();
        text.setText(Html.fromHtml(info));
        
        // Even positions (0, 2, 4…) use list_background; odd positions use the alternate.
        if (position%2 == 0)
        	v.setBackgroundResource(R.drawable.list_background);
        else
        	v.setBackgroundResource(R.drawable.list_alternate_background);
        
        v.setPadding(initialLeft, initialTop, initialRight, initialBottom);
        
        return v;
    }
}
