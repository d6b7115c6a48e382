/*
 * Shows a single LocationItem from the "item" extra as a marker on a map, centred on it at zoom
 * 15. Coordinates come from the item's latitude and longitude, or from geocoding its street, city,
 * state and zip when either is blank. Geocoded values are written back into the item so the
 * overlay can read them. LocationsOverlay holds the marker and the item, and tapping the marker
 * offers directions in an external maps viewer. Any failure during setup shows a locationError
 * toast with the searched address.
 */
package com.dralarex.android.lfcuv2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.dralarex.locations.LocationItem;
import com.dralarex.util.MshiftUtility;

import java.util.ArrayList;
import java.util.List;

public class ActivityMapView extends MapActivity {
  private MapView mapView;
  private MapController mc;
	
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.mapview);
	    
    Intent intent = getIntent();
    LocationItem item = (LocationItem)intent.getSerializableExtra("item");
        
    // Declared outside the try so the error toast can show the address that was searched; it stays
    // empty when coordinates were given.
    String locationName="";    
    try{
      GeoPoint point;
      String latString = item.get("latitude");
      String longString = item.get("longitude");
      MshiftUtility.log("lat/long",latString+"/"+longString);
      //If the latitude is unknown (no geocode was returned for the address), then we will
      //use the Geocoder android class for searching the address through MapActivity
      if(latString==null||latString.trim().length()<=0||longString==null||longString.trim().length()<=0){
        Geocoder geocoder = new Geocoder(this);
	        
        String street = item.get("street");
	      	// A street longer than 30 characters keeps its first 29, the same cut used for
	      	// directions.
	      	if(street.length() > 30){
	      		street = street.substring(0,29);
	      	}
	      locationName = street+" "
	                  + item.get("city")+", "
	                  + item.get("state")+" "
	                  + item.get("zip");
        
        MshiftUtility.log("locationName","Searching for: "+locationName);
        // Only one match is requested. An empty list makes get(0) throw, which lands in the catch
        // and shows the error toast.
        List<Address> addresses = geocoder.getFromLocationName(locationName, 1);
        //We will only use the first result found in the search
        Address address = addresses.get(0);
          
        // The write-back is needed because addPoint parses latitude and longitude from the item,
        // not from the point computed here.
        item.set("latitude", ""+address.getLatitude());
      	item.set("longitude", ""+address.getLongitude());
          
      	// GeoPoint takes microdegrees, so degrees are scaled by 1E6 and truncated, e.g. 40.712776
      	// becomes 40712776.
      	point = new GeoPoint(
                (int)(address.getLatitude()*1E6),
                (int)(address.getLongitude()*1E6));
      }else{
      	int latitude = (int)(Double.parseDouble(item.get("latitude"))*1E6);
      	int longitude = (int)(Double.parseDouble(item.get("longitude"))*1E6);
          
      	point = new GeoPoint(latitude,longitude);
      }
        
    	mapView = (MapView) findViewById(R.id.mapView);
        mapView.setBuiltInZoomControls(true);
        mc = mapView.getController();
		    mc.animateTo(point);
        mc.setZoom(15);
            
        // boundCenterBottom in the overlay constructor anchors the marker image's bottom centre on
        // the point.
        Drawable marker = getResources().getDrawable(R.drawable.marker_icon);
        LocationsOverlay overlay = new LocationsOverlay(marker,this);
        overlay.addPoint(item);
        mapView.getOverlays().add(overlay);
    }catch(Exception e){
      Toast.makeText(this,
    		  getResources().getString(R.string.locationError)+": "+locationName,
          Toast.LENGTH_LONG).show();
          e.printStackTrace();
    }
  }
	
  public void onClickBack(View v){
    finish();
  }
    
  /**
   * MapActivity requires this method; no route is drawn on this map, so it returns false.
   */
  protected boolean isRouteDisplayed(){
    return false;
  }
  
  protected boolean isLocationDisplayed(){
    return false;
  }
	  
	//-------------------------------------------------------------------------------------------------
	//-------------------------------LocationsOverlay Class---------------------------------------------
	//-------------------------------------------------------------------------------------------------
  class LocationsOverlay extends ItemizedOverlay<OverlayItem>{
    /**
     * Used as the context for the dialog shown when a marker is tapped.
     */
    Context context;
    /**
     * locations holds the drawn markers, and items holds the LocationItems that a tapped marker's
     * index is looked up in for directions.
     */
    private ArrayList<OverlayItem> locations;
    private ArrayList<LocationItem>items;
	    
  	public LocationsOverlay(Drawable defaultMarker, Context context){
      super(boundCenterBottom(defaultMarker));
      this.context = context;
      locations = new ArrayList<OverlayItem>();
      items = new ArrayList<LocationItem>();
    }
	    
    /**
     * The item is stored first, then turned into an OverlayItem titled by its name, with its HTML
     * address converted to plain text as the snippet. populate() follows the addition so the
     * overlay re-reads size and createItem. A coordinate that fails to parse shows a toast instead
     * of adding a marker.
     */
    public void addPoint(LocationItem item){	    
      items.add(item);
      try{
        int latitude,longitude;
	      latitude = (int)(Double.parseDouble(item.get("latitude"))*1E6);
	      longitude = (int)(Double.parseDouble(item.get("longitude"))*1E6);
	        
	      GeoPoint point = new GeoPoint(latitude,longitude);
	      String snippet = Html.fromHtml(item.htmlString()).toString();
	      OverlayItem overlay = new OverlayItem(point,item.get("name"),snippet);
	      locations.add(overlay);	        
	      populate();
      }catch(Exception e){
        //this line will show the message box if the geocode for the location is invalid
        Toast.makeText(ActivityMapView.this, "Location Error", Toast.LENGTH_LONG).show();
      }
    }
	    
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
      super.draw(canvas, mapView, shadow);
    }
	    
    @Override
    protected OverlayItem createItem(int i) {
      return locations.get(i);
    }
	
    @Override
    public int size() {
      return locations.size();
    }
	    
    @Override
    protected boolean onTap(final int index) {
      OverlayItem item = locations.get(index);
      AlertDialog.Builder dialog = new AlertDialog.Builder(context);
      
      dialog.setMessage(item.getSnippet())
      .setCancelable(true)
      .setNegativeButton("OK", new DialogInterface.OnClickListener () {
  	      		public void onClick(DialogInterface dialog, int id) {
  	      			dialog.cancel();
  	      		}
      			}
  	      	)
      .setPositiveButton("Directions", new DialogInterface.OnClickListener () {
  	      		public void onClick(DialogInterface dialog, int id) {
    				// The tapped marker index is used on items, so directions depend on items and
    				// locations holding entries in the same order.
    				LocationItem data = items.get(index);
    			  	String street="";
        			String address1 = data.get("street");
        			String address2 = data.get("address");
        			
        			// The destination is always built from the address text here, never from
        			// coordinates, with the same 29-character cut and "<br />" replacement as
        			// ActivityLocationDetail.
        			if (address1!=null){
        				street = address1;
		        		if(street.length() > 30){
		        			street = street.substring(0,29);
		        		}
        			}else if(address2!=null){
        				street = address2;
        			}

        			street = street.replaceAll("<br />", " ");
          			String destination = street +" "
    						+ data.get("city")+", "
    						+ data.get("state")+" "
    						+ data.get("zip");
          			
          			MshiftUtility.log("destination",destination);
    				
    				Intent intent = new Intent(Intent.ACTION_VIEW,	
    						Uri.parse("http://maps.google.com/maps?saddr=&daddr="+Uri.encode(destination)));
    				startActivity(intent);
  	      		}
      			}
      	);
      dialog.show();
          
      return(true);
    }
  }
  //---------------------------------------------------------------------------------------
}
