package cz.solledor.mobile.itinerary.widget;

import android.view.View;

import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.model.Marker;

import cz.solledor.mobile.itinerary.listener.ButtonCloseTouchListener;

import nil.android.widget.MapWrapperLayout;

/**
 * Every marker gets the same BaloonLayout, refilled on each call, so only one info window's
 * content exists at a time.
 */
public class BaloonWindowAdapter implements GoogleMap.InfoWindowAdapter {

    public BaloonLayout baloonLayout;
    public MapWrapperLayout mapWrapperLayout;
    public ButtonCloseTouchListener buttonCloseTouchListener;

    /**
     * Nastavi bublinu.
     * @param baloonLayout          Bublina.
     * @param mapWrapperLayout      Mapa.
     * @param buttonCloseTouchListener  Obsluha udalosti.
     */
    public BaloonWindowAdapter(BaloonLayout baloonLayout, MapWrapperLayout mapWrapperLayout, ButtonCloseTouchListener buttonCloseTouchListener) {
        this.baloonLayout = baloonLayout;
        this.mapWrapperLayout = mapWrapperLayout;
        this.buttonCloseTouchListener = buttonCloseTouchListener;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Not reached for display, because getInfoWindow always returns a view.
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        baloonLayout.setTitle(marker.getTitle());
        baloonLayout.setSnippet(marker.getSnippet());
        // Starts the Street View lookup; the button turns available once it finds a panorama.
        baloonLayout.setLatLng(marker.getPosition());

        // Registered after filling, so the wrapper receives the view with the current marker's
        // content.
        mapWrapperLayout.setMarkerWithInfoWindow(marker, baloonLayout);
        buttonCloseTouchListener.setMarker(marker);

        return baloonLayout;
    }

    /**
     * Nastavi omotku mapy.
     * @param mapWrapperLayout Omotka mapy.
     */
    public void setMapWrapperLayout(MapWrapperLayout mapWrapperLayout) {
        this.mapWrapperLayout = mapWrapperLayout;
    }

}
