/*
 * Closes a map marker's info window on any touch of the view it is attached to; setMarker must be
 * called before the first touch.
 */
package cz.solledor.mobile.itinerary.listener;

import android.view.MotionEvent;
import android.view.View;

import com.google.android.m4b.maps.model.Marker;

public class ButtonCloseTouchListener implements View.OnTouchListener {

  public Marker marker;

  public boolean onTouch(final View v, final MotionEvent event) {

    marker.hideInfoWindow();
    return true;
  }

  public void setMarker(final Marker marker) {
    this.marker = marker;
  }
}
