/*
 * Shows a retained map fragment that asks for its GoogleMap asynchronously. Once the map is ready,
 * it sets up the MapWrapperLayout and a BaloonWindowAdapter as the info-window adapter, then
 * notifies an optional MapLoadLister. Markers added through addMarker are also recorded in the
 * wrapper's marker list, and initMapView copies that list over to a new wrapper view when it runs
 * again. The centerMap methods gather LatLng points, for example from CenterAble items, and move
 * the camera to show them. getMap returns null until onMapReady has run, so callers should wait
 * for onMapLoad.
 */
package cz.solledor.mobile.itinerary.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.google.android.m4b.maps.CameraUpdateFactory;
import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.MapFragment;
import com.google.android.m4b.maps.OnMapReadyCallback;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.LatLngBounds;
import com.google.android.m4b.maps.model.Marker;
import com.google.android.m4b.maps.model.MarkerOptions;

import cz.solledor.mobile.itinerary.R;
import cz.solledor.mobile.itinerary.listener.ButtonCloseTouchListener;
import cz.solledor.mobile.itinerary.listener.ImgStreetViewTouchListener;
import cz.solledor.mobile.itinerary.util.ScreenUtil;
import cz.solledor.mobile.itinerary.widget.BaloonLayout;
import cz.solledor.mobile.itinerary.widget.BaloonWindowAdapter;

import java.util.ArrayList;
import java.util.List;

import nil.android.widget.MapWrapperLayout;
import nil.util.Configuration;

public class MyGoogleMapFragment extends MapFragment implements OnMapReadyCallback
{   

   public GoogleMap myMap;
   public BaloonWindowAdapter baloonWindowAdapter;
   public MapWrapperLayout mapWrapperLayout = null;
   
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // Retaining the instance keeps myMap, mapWrapperLayout and baloonWindowAdapter across
      // activity recreation, which the else branch of initMapView relies on.
      setRetainInstance(true);
      getMapAsync(this);
   }

   /**
    * Only called from onMapReady, so a listener set after the map is ready receives no callback.
    */
   public MapLoadLister mapLoadLister;

   @Override
   public void onStart()
   {
      super.onStart();

   }
   
   /**
    * Implemented by items that supply the points centerMap should fit on screen.
    */
   public interface CenterAble{
	   ArrayList<LatLng> getPointsToCenterMap();
   }
   
   public interface MapLoadLister{
	   void onMapLoad();
   }

   @Override
   public void onMapReady(GoogleMap map)
   {
      myMap = map;
      initMapView();
      if (mapLoadLister != null)
      {
         mapLoadLister.onMapLoad();
      }
   }
   public GoogleMap getMap()
   {
      return myMap;
   }
   
   public static int getPixelsFromDp(Context context, float dp) {
       DisplayMetrics metrics = context.getResources().getDisplayMetrics();
       // Adding 0.5 before truncating rounds to the nearest pixel: 15 dp at density 1.5 gives 22.5
       // + 0.5 = 23.
       return (int) (dp * metrics.density + 0.5f);
   }
   

   public void setMapLoadLister(MapLoadLister mapLoadLister)
   {
      this.mapLoadLister = mapLoadLister;
   }
   
   /**
    * Needs initMapView to have run, because mapWrapperLayout is null until then.
    */
   public Marker addMarker(MarkerOptions markerOptions){
      Marker addMarker = getMap().addMarker(markerOptions);
      mapWrapperLayout.addMarkerToMarkelList(addMarker);
      return addMarker;
   }
   
   public void centerMap(LatLng position)
   {
      getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
   }
   
   /**
    * A null list yields no positions, and centerMapArray then leaves the camera untouched.
    */
   public void centerMap(ArrayList<? extends CenterAble> centerable)
   {
	   ArrayList<LatLng> positions = new ArrayList<LatLng>();
	   if(centerable != null){
		   for (int i = 0; i < centerable.size(); i++)
		   {
			   positions.addAll(centerable.get(i).getPointsToCenterMap());
		   }
	   }
	   centerMapArray(positions);
	   
   }
   
   public void centerMapArray(ArrayList<LatLng> positions)
   {
      // The extremes start opposite, so the first point sets all four bounds; -Double.MAX_VALUE is
      // used because Double.MIN_VALUE is positive.
      Double minLat = Double.MAX_VALUE;
      Double maxLat = -Double.MAX_VALUE;
      Double minLong = Double.MAX_VALUE;
      Double maxLong = -Double.MAX_VALUE;
      GoogleMap actMap = getMap();
      if (positions != null)
      {
         // An empty list moves nothing; a single point is centred at zoom 15 rather than fitted to
         // bounds.
         if (positions.size() > 1)
         {
            for (LatLng latLng : positions)
            {
               minLat = Math.min(minLat, latLng.latitude);
               maxLat = Math.max(maxLat, latLng.latitude);
               minLong = Math.min(minLong, latLng.longitude);
               maxLong = Math.max(maxLong, latLng.longitude);
            }

            // The full display size stands in for the map size, and the bounds get 60 dp of
            // padding on each side.
            int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
            int height = getActivity().getWindowManager().getDefaultDisplay().getHeight();
            LatLng ne = new LatLng(maxLat, maxLong);
            LatLng sw = new LatLng(minLat, minLong);
            LatLngBounds bound = new LatLngBounds(sw, ne);
            
            if(actMap == null){
            	return;
            }
            
            actMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bound, width, height, (int) ScreenUtil.dpToPx(getActivity(), 60)));
            // do not zoom in closer than level 17
            if (actMap.getCameraPosition().zoom >= 17)
            {
               // Points only a few metres apart would otherwise fit at a very high zoom, so the
               // second move caps it at 17.
               actMap.moveCamera(CameraUpdateFactory.zoomTo(17));
            }
         }
         else if (positions.size() == 1)
         {
            getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(positions.get(0), 15));
         }

      }
   }
   
   public final void initMapView()
   {
	   GoogleMap map = getMap();
      // On the first call it builds the balloon layout, listeners and adapter, and reads the map
      // type from "map.type.new". On later calls the retained fragment finds the new wrapper view
      // and copies the markers, current marker and info window into it.
      if (mapWrapperLayout == null)
      {          
    	  mapWrapperLayout  = getActivity().findViewById(R.id.map_wrapper);
    	  BaloonLayout inflatedBaloonLayout = (BaloonLayout) getActivity().getLayoutInflater().inflate(R.layout.baloon_layout, null);
          ImageView close = inflatedBaloonLayout.findViewById(R.id.close_button);
          ImageView streetView = inflatedBaloonLayout.findViewById(R.id.streetview_btn);
          map.setMapType(Configuration.getInt("map.type.new", GoogleMap.MAP_TYPE_NORMAL));
          mapWrapperLayout.init(map, getPixelsFromDp(getActivity(), 20), getActivity(), R.drawable.marker_ball_green);
          streetView.setOnTouchListener(new ImgStreetViewTouchListener(inflatedBaloonLayout));
          ButtonCloseTouchListener buttonCloseTouchListener = new ButtonCloseTouchListener();
          close.setOnTouchListener(buttonCloseTouchListener);
          baloonWindowAdapter = new BaloonWindowAdapter(inflatedBaloonLayout, mapWrapperLayout, buttonCloseTouchListener);
          map.setInfoWindowAdapter(baloonWindowAdapter);
      }
      else
      {
          // carry the marker state over to the recreated wrapper layout
    	  List<Marker> allMarkerInList = mapWrapperLayout.getMarkerList();
          Marker currentMarker = mapWrapperLayout.getCurrentMarker();
          View infowindow = mapWrapperLayout.getInfoWindow();
          mapWrapperLayout = getActivity().findViewById(R.id.map_wrapper);
          mapWrapperLayout.init(map, getPixelsFromDp(getActivity(), 20), getActivity(), R.drawable.marker_ball_green);
          mapWrapperLayout.setMarkerList(allMarkerInList);
          mapWrapperLayout.setCurrentMarker(currentMarker);
          mapWrapperLayout.setInfoWindow(infowindow);
          // The existing adapter is pointed at the new wrapper, so info windows draw into the
          // current layout.
          baloonWindowAdapter.setMapWrapperLayout(mapWrapperLayout);
          
      }
   }
}
