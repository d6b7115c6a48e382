/*
 * Fills list rows from an array of text, one entry per row, inflating the layout resource given to
 * the constructor. Each row shows its text in the menuTitle view and alternates between two
 * backgrounds by position. The padding the row had before the background change is kept.
 */
package com.dralarex.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dralarex.android.lfcuv2.R;

public class CustomListAdapter extends BaseAdapter {

	private Context context;
	private CharSequence[] data;
	/**
	 * Layout resource to inflate; it must contain a TextView with ID menuTitle.
	 */
	private int layoutID;

	public CustomListAdapter(Context context, CharSequence[] data, int resource) {
		this.context = context;
		this.data = data;
		this.layoutID = resource;
	}

	@Override
	public int getCount() {
		return data.length;
	}

	@Override
	public Object getItem(int position) {
		return data[position];
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if(vi==null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated only when no recycled view is passed in, so the padding read below may come
			// from an earlier binding.
			vi = inflater.inflate(layoutID, null);
		}

		// Background changes reset padding, so keep the original values
		int padleft=vi.getPaddingLeft();
		int padright=vi.getPaddingRight();
		int padtop=vi.getPaddingTop();
		int padbottom=vi.getPaddingBottom();

		TextView title = (TextView)vi.findViewById(R.id.menuTitle);
		title.setText(data[position]);

		// Even positions get list_background and odd ones the alternate, so rows stripe.
		if(position % 2 == 0)
			vi.setBackgroundResource(R.drawable.list_background);
		else
			vi.setBackgroundResource(R.drawable.list_alternate_background);

		vi.setPadding(padleft, padtop, padright, padbottom);
		return vi;
	}

}
