/*
 * Shows one LocationItem passed in the "data" extra. Its name becomes the subheader, its address
 * HTML fills one WebView and its details HTML fills another. The details area is hidden when the
 * details string is empty. From here the user can open the item on ActivityMapView or send a
 * destination to an external maps viewer for directions.
 */
package com.dralarex.android.lfcuv2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dralarex.locations.LocationItem;
import com.dralarex.util.MshiftUtility;

public class ActivityLocationDetail extends MshiftMenuActivity{
	private LocationItem data;

	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_details);	
		
		Intent i = getIntent();
		String header = i.getStringExtra("header");
		TextView headerView = (TextView)findViewById(R.id.header);
		// A missing or empty "header" extra falls back to the generic locations title.
		if(header!=null&&header.length()!=0){
			headerView.setText(header);
		}else{		
			headerView.setText(getResources().getString(R.string.locations));
		}
		
		// The item must be present, since every later step reads from it without a null check.
		data = (LocationItem)i.getSerializableExtra("data");
		
		TextView subtitle = (TextView)findViewById(R.id.subheader);
		subtitle.setText(Html.fromHtml(data.get("name")));
		
		WebView info = (WebView)findViewById(R.id.addressView);
		info.loadData(data.htmlString(),"text/html","utf-8");
		
		WebView details = (WebView)findViewById(R.id.detailsView);
		// An empty details string hides the whole container instead of showing a blank WebView.
		if(data.htmlDetails().length()>0){
			details.loadData(data.htmlDetails(),"text/html","utf-8");
		}else{
			FrameLayout detailsContainer = (FrameLayout)findViewById(R.id.detailsContainer);
			detailsContainer.setVisibility(View.GONE);
		}
	}	
	
	//Click events
	public void onClickBack(View v){
		finish();
	}
	
	public void onClickShowMap(View v){
		Intent i = new Intent(this, ActivityMapView.class);
		i.putExtra("item", data);
		startActivity(i);
	}
	
	public void onClickShowDirection(View v){
		String latitude = data.get("latitude");
		String destination = "";
		
		// Without a latitude, the destination is built from the address text; otherwise
		// coordinates are used. Example: latitude "40.1" and longitude "-75.2" give "40.1,-75.2".
		if(latitude==null||latitude.length()==0){			
			String street="";
			String address1 = data.get("street");
			String address2 = data.get("address");
			
			if (address1!=null){
				street = address1;
				// A street over 30 characters keeps its first 29, e.g. a 35-character street keeps
				// characters 0 through 28. The "address" fallback isn't shortened, but its "<br
				// />" breaks are turned into spaces like the street's.
				if(street.length() > 30){
					street = street.substring(0,29);
				}
			}else if(address2!=null){
				street = address2;
			}

			street = street.replaceAll("<br />", " ");
			destination = street +" "
							+ data.get("city")+", "
							+ data.get("state")+" "
							+ data.get("zip");
		}
		else{
			destination = data.get("latitude")+","+
							data.get("longitude");
		}
		
		MshiftUtility.log("destination",destination);
		
		// The destination is URI-encoded into the daddr parameter, and saddr is left empty.
		Intent intent = new Intent(Intent.ACTION_VIEW,	
				Uri.parse("http://maps.google.com/maps?saddr=&daddr="+Uri.encode(destination)));
		startActivity(intent);		
	}
}
