/*
 * Shows a map centred on a place passed in the starting Intent and lets the user jump to their own
 * position or plan a route to that place. onCreate reads the extras through getParameters, then
 * sets up the location overlay and the title-bar buttons. When the islocation extra is false, it
 * also adds a marker overlay for the place and a button that re-centres on it. The navigation
 * button asks for a travel mode and passes it to reCalculate, which calls displayRoute to draw the
 * first route found. The gesture and route-event callbacks do nothing.
 */
package com.torveto.sydedex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torveto.R;
import com.torveto.util.Utility;
import com.torveto.widget.ImageButton_onTouch;
import com.sydedex.mapapi.GeoPoint;
import com.sydedex.mapapi.Geocoder;
import com.sydedex.mapapi.MapActivity;
import com.sydedex.mapapi.MapController;
import com.sydedex.mapapi.MapView;
import com.sydedex.mapapi.MyLocationOverlay;
import com.sydedex.mapapi.Route;
import com.sydedex.mapapi.RouteMessageHandler;
import com.sydedex.mapapi.RouteOverlay;

import java.io.IOException;
import java.util.List;

public class sydedexMapview extends MapActivity implements
		RouteMessageHandler, GestureDetector.OnGestureListener {
	MapView mMapView;
	MapController mMapController;
	Context mcontext; 
	String title ="";
	String address ="";
	boolean isLocation = false;
	private double lat = 0.0;
	private double lon = 0.0;
	String TAG="sydedexMapview";
	AlertDialog malertdialog = null;
	MyLocationOverlay myLocationOverlay;
	  /**
	   * Holds the travel mode code chosen in the dialog: 10, 0 or 23 for the first, second or
	   * third item.
	   */
	  private  int mode = 0;
	  // -1: no route calculated yet, so any mode may be calculated first
	  private  int oldMode = -1;
	  private GeoPoint endPoint,startPoint;
	  private List<com.sydedex.mapapi.Route> route;
	  private Route.FromAndTo fromAndTo;  
	  private RouteOverlay oldRouteOverlay;
	  private RouteOverlay routeOverlay;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.itemizedoverlay);
		mcontext = this;
        Button mTitle_back_btn=(Button)this.findViewById(R.id.title_back);
        mTitle_back_btn.setOnClickListener(new View.OnClickListener(){
           	 public void onClick(View v){
           		sydedexMapview.this.finish(); 
           	 } 
        });
        // getParameters must run before the title text and the map position below, because they
        // read title, lat, lon and isLocation.
        getParameters();
        TextView mTitleText = (TextView)this.findViewById(R.id.title_text);
        mTitleText.setText(title);
		mMapView = (MapView) findViewById(R.id.itemizedoverlayview);
		mMapView.setBuiltInZoomControls(true); 
		mMapController = mMapView.getController();
		myLocationOverlay = new MyLocationOverlay(this, mMapView);
		myLocationOverlay.enableMyLocation();
		myLocationOverlay.enableCompass();
		mMapView.getOverlays().add(myLocationOverlay);
		Drawable marker = getResources().getDrawable(R.drawable.poi_1);

		marker.setBounds(0, 0, marker.getIntrinsicWidth(),marker.getIntrinsicHeight());
		ImageButton shoplocationbtn = (ImageButton)this.findViewById(R.id.title_shop_location);
		ImageButton_onTouch.setButtonFocusChanged(shoplocationbtn);
		ImageButton userlocationbtn=(ImageButton)this.findViewById(R.id.title_user_location);
		ImageButton_onTouch.setButtonFocusChanged(userlocationbtn);
		userlocationbtn.setOnClickListener(new View.OnClickListener(){
			 @Override
			public void onClick(View v) {
					 try{
						 // The location is null until the overlay has a fix, and in that case only
						 // a waiting toast is shown.
						 GeoPoint p = myLocationOverlay.getMyLocation(); 
						 if(p == null){ 
							 Utility.showToast(sydedexMapview.this, getString(R.string.location_waiting));
						 }else{
						 mMapController.animateTo(p); 
					        if(p.toString()!=""){
					        	Geocoder mGeocoder01 = new Geocoder(sydedexMapview.this);
					        	int latE6 = p.getLatitudeE6();
					        	   
								// The point stores microdegrees as ints, so dividing by 1E6 gives
								// degrees: 31500000 becomes 31.5.
								double latDegrees =  latE6 / 1E6;
								int lonE6 = p.getLongitudeE6();
								double lonDegrees = lonE6 /1E6;
							 List<Address> lstAddress = mGeocoder01
					          .getFromRawGpsLocation(latDegrees, lonDegrees, 3);
							 if (lstAddress.size() != 0)
							          {
							             // Each address found shows its feature name in its own
							             // long toast and is logged.
							             for (int i=0;i<lstAddress.size();i++)
							             {
							              Address adsLocation = lstAddress.get(i);
							              Toast.makeText(sydedexMapview.this.getApplicationContext(), adsLocation.getFeatureName().toString(), Toast.LENGTH_LONG).show();
							              Utility.WriteLog(TAG, "Address found = "+adsLocation.toString());
							             }
							      } else {
							             Utility.WriteLog(TAG, "Address GeoPoint NOT Found.");
							          }
					        }
						 } 
					 }catch (Exception e) {
					        e.printStackTrace();	
					}
			 }
		});
		ImageButton navigationbtn = (ImageButton)this.findViewById(R.id.title_navigation);
		ImageButton_onTouch.setButtonFocusChanged(navigationbtn);
		navigationbtn.setOnClickListener(new View.OnClickListener(){
			 @Override
			public void onClick(View arg0) {
				 // The destination is the place from the Intent, converted to microdegrees: a
				 // latitude of 31.5 becomes 31500000, and the cast drops any finer fraction.
				 endPoint = new GeoPoint((int) (lat * 1E6),
						  (int) (lon * 1E6));
				 startPoint = myLocationOverlay.getMyLocation();
				 if(startPoint == null){
					 Utility.showToast(sydedexMapview.this,"");
				 }else{
					 malertdialog =  new AlertDialog.Builder(sydedexMapview.this)
					    .setTitle(mcontext.getString(R.string.downChoiceDrive))
						.setIcon(android.R.drawable.ic_dialog_info)
						.setSingleChoiceItems(new String[] {"驾车","公交","步行"}, 0, 
								new DialogInterface.OnClickListener() {
						   // Each choice sets mode, requests the route and closes the dialog. The
						   // first item is preselected, but nothing is calculated until an item is
						   // tapped.
						   public void onClick(DialogInterface dialog, int which) {
						            
						            switch (which) {
						             case 0:
						              mode = 10;
						              reCalculate(mode, startPoint, endPoint);
						              malertdialog.dismiss();
						              break;
						             case 1:
						              mode= 0;
						              reCalculate(mode, startPoint, endPoint);
						              malertdialog.dismiss();
						              break;
						             case 2:
						              mode = 23;
						              reCalculate(mode, startPoint, endPoint);
						              malertdialog.dismiss();
						              break;
						            } 
						   }
						  })
						  .setNegativeButton(mcontext.getString(R.string.downNo), null)
						  .show();
				 }
			 } 
		});
		// When islocation is true, the activity only centres on the given point and hides the shop
		// and navigation buttons. If lat is 0, nothing is centred and both buttons stay visible.
		if(isLocation){
			if(lat!=0){
				navigationbtn.setVisibility(View.GONE);
				shoplocationbtn.setVisibility(View.GONE);
				final  GeoPoint p = new GeoPoint((int) (lat * 1E6),
						  (int) (lon * 1E6));
				mMapController.animateTo(p);
				mMapController.setZoom(18);
			}
		}
		else{
			// Otherwise the place is centred at zoom 18, an OverItemT overlay built from the
			// marker, position, title and address is added, and the shop button returns to the
			// point and shows the title.
			final  GeoPoint p = new GeoPoint((int) (lat * 1E6),
					  (int) (lon * 1E6));
			mMapController.animateTo(p);
			mMapController.setZoom(18);
			mMapView.getOverlays().add(new OverItemT(marker,this,lat,lon,title,address)); 
			shoplocationbtn.setOnClickListener(new View.OnClickListener(){
				 @Override
				public void onClick(View arg0) {
					 mMapController.animateTo(p);
					 Utility.showToast(sydedexMapview.this, title);
				 }
			});
		} 
	}
	/**
	 * A route is requested only when the startPoint and endPoint fields are both set and mode
	 * differs from the last mode that produced a route. Choosing the same mode again does nothing,
	 * while a mode whose calculation found no route can be retried. The fields are checked rather
	 * than the arguments, and any exception from displayRoute is swallowed here.
	 */
	public void reCalculate(int mode,GeoPoint start, GeoPoint end) {
		 
		    if (startPoint != null && endPoint != null && oldMode != mode) {
		     try {

		      displayRoute(startPoint, endPoint, mode);
		     } catch (IllegalArgumentException e) {

		     } catch (Exception e) {

		     }
		    }
	}
	/**
	 * Missing coordinates default to 0 and a missing islocation to false. A missing title becomes
	 * empty so setText gets a string, while address may stay null.
	 */
	private void getParameters(){
		Intent from= getIntent();
		lat = from.getDoubleExtra("lat", 0);
		lon = from.getDoubleExtra("lon", 0);
		title = from.getStringExtra("title");
		address = from.getStringExtra("address");
		isLocation = from.getBooleanExtra("islocation",false);
		if(title==null)title="";
	}
	  private void displayRoute(GeoPoint startPoint,
	    GeoPoint endPoint, int mode) throws IllegalArgumentException,
	    Exception {

	    if (startPoint == null||startPoint.equals("")||endPoint==null||endPoint.equals("")) {
	    return;
	    }    
	    fromAndTo = new Route.FromAndTo(startPoint, endPoint);
	    try {
	    // From the second route onward, the previous route is removed and every overlay is
	    // cleared, which also removes the location overlay and the place marker added in onCreate.
	    if (routeOverlay != null) {
	     routeOverlay.removeFromMap(mMapView);
	     mMapView.getOverlays().clear(); 
	    }
	    // Only the first returned route is drawn, and oldMode changes only then, so an empty
	    // result leaves the earlier mode in place.
	    route = Route.calculateRoute(this, fromAndTo, mode);

	    if (route.size() > 0) {
		     routeOverlay = new RouteOverlay(this, route.get(0));
		     routeOverlay.registerRouteMessage(this);
		     routeOverlay.addToMap(mMapView); 
		     oldRouteOverlay = routeOverlay;
		     oldMode = mode;  
		     mMapView.setOnTouchListener(null);
	    }
	    } catch (IOException e) {
	    // An I/O failure is printed and the method returns normally, so reCalculate sees no
	    // exception.
	    e.printStackTrace();
	    return;
	    } catch (IllegalArgumentException e) {
	    e.printStackTrace();
	    // Other failures are rethrown as new exceptions with no message or cause, and reCalculate
	    // catches them.
	    throw new IllegalArgumentException();
	    } catch (Exception e) {
	    e.printStackTrace();
	    throw new Exception();
	    }
	    finally
	    { 
	     // The map's touch listener is cleared whether or not a route was drawn.
	     mMapView.setOnTouchListener(null);
	    }
	  }
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}
	@Override
	public void onLongPress(MotionEvent e) {
		
	}
	@Override
	public boolean onRouteEvent(MapView mapView, RouteOverlay ro, int index,
			int type) {
		return false;
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) { 
		return false;
	}
	@Override
	public void onShowPress(MotionEvent e) {
		
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	@Override
	public void onDrag(MapView arg0, RouteOverlay ro, int arg2,
			GeoPoint arg3) {
		
	}
	@Override
	public void onDragBegin(MapView arg0, RouteOverlay ro, int arg2,
			GeoPoint arg3) {
		
	}
	@Override 
	public void onDragEnd(MapView arg0, RouteOverlay ro, int arg2,
			GeoPoint arg3) {
		
	}

	 
}
