/*
 * Wraps a map in a RelativeLayout that runs every touch through a GestureDetector before normal
 * dispatch. Double taps zoom the map in. A confirmed single tap is first forwarded to the current
 * marker's info window view, shifted into that view's coordinates. If the view does not consume
 * it, the tap toggles the info window of the nearest marker within 25dp in markerList. init must
 * run first to set the map and detector; until then touches pass straight to the children.
 */
package nil.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.m4b.maps.CameraUpdate;
import com.google.android.m4b.maps.CameraUpdateFactory;
import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.Projection;
import com.google.android.m4b.maps.model.CameraPosition;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class MapWrapperLayout extends RelativeLayout {
    public GoogleMap map;
    public Marker currentMarker;
    public int bottomOffsetPixels;
    public View infoWindow;
    /**
     * Screen density, read once in the constructor; it converts every dp size below to pixels.
     */
    public float density;
    public List<Marker> markerList = new ArrayList<>();

    public GestureDetector gestureScanner;

    public MapWrapperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources r = context.getResources();
        density = r.getDisplayMetrics().density;
    }

    public void setMarkerWithInfoWindow(Marker marker, View infoWindow) {
        currentMarker = marker;
        this.infoWindow = infoWindow;
    }

    /**
     * The compass hit area is a 68dp square in the top-left corner, checked only when the camera
     * is rotated or tilted (at density 2 that is 136 by 136 px).
     */
    public final boolean isClickOnCompasControl(MotionEvent ev) {
        int height = (int) (68 * this.density);
        int width = (int) (68 * this.density);

        CameraPosition cp = map.getCameraPosition();
        if (cp.bearing == 0 && cp.tilt == 0) return false;

        return (ev.getX() <= width && ev.getY() <= height);
    }

    /**
     * The zoom buttons are taken as a 140dp band at the bottom right, height / 2.4 wide; at
     * density 2 that is 280 px high and 116 px wide.
     */
    public final boolean isClickOnZoomControl(MotionEvent ev) {
        int height = (int) (140 * this.density);
        int y = getHeight() - height;
        int width = (int) (height / 2.4);
        int x = getWidth() - width;

        return (ev.getX() >= x && ev.getY() >= y);
    }

    /**
     * Top-right 65dp square, ignored unless the map's my-location layer is enabled.
     */
    public final boolean isClickOnMyLocationControl(MotionEvent ev) {
        int width = (int) (65 * this.density);
        int height = (int) (65 * this.density);
        int x = getWidth() - width;
        if (!map.isMyLocationEnabled()) return false;

        return (ev.getX() >= x && ev.getY() <= height);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	boolean ret = false;
        if (gestureScanner!=null) {
            ret = gestureScanner.onTouchEvent(ev);
        }
       
        // Because of the short-circuit, an event the detector reports as handled never reaches
        // super.dispatchTouchEvent, so the map underneath does not see it.
        ret  = ret || super.dispatchTouchEvent(ev);
        return ret;
    }

    public void init(GoogleMap map, int bottomOffsetPixels, Context context, int resourceId) {
        this.map = map;
        final MyGestureListener listener = new  MyGestureListener(resourceId);
        this.bottomOffsetPixels = bottomOffsetPixels;
        gestureScanner = new GestureDetector(context, listener);
    }

    public Marker getCurrentMarker() {
        return currentMarker;
    }


    /**
     * Shifts the marker's screen point up by 80dp and animates the camera there over 500 ms, so
     * the marker ends 80dp below centre and leaves room for its info window above.
     */
    public void centerMapOnInfoWindow(Marker marker) {
        Projection projection = map.getProjection();
        Point p = projection.toScreenLocation(marker.getPosition());
        p.y = p.y - (int)(density * 80);
        LatLng target = projection.fromScreenLocation(p);
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(target);
        map.animateCamera(cameraUpdate, 500, null);
    }

    /**
     * Returns the position of the first marker whose info window is shown, or -1 if none is.
     */
    public int getIndexOfMarkerWithInfoWindowShown()
    {

        int markerIndex = 0;
        for (Marker mark : markerList) {
            if (mark.isInfoWindowShown()) return markerIndex;
            markerIndex++;
        }
        return -1;
    }

    /**
     * When no info window is shown this returns the four-character string "null", not a null
     * reference.
     */
    public String getTitleOfMarkerWithInfoWindowShown()
    {

        
        for (Marker mark : markerList) {
            if (mark.isInfoWindowShown()) return mark.getTitle();
            
        }
        return "null";
    }
    /**
     * Markers further than delta from the touch on either axis are skipped. Among the rest, the
     * one with the smallest squared distance wins, and ties keep the earlier marker. At density 2,
     * delta is 50 px; a marker 30 px and 40 px away scores 2500. Returns null if no marker
     * qualifies.
     */
    public final Marker getClickedMarker(MotionEvent ev) {

        if (markerList == null) return null;

        float x = ev.getX();
        float y = ev.getY();
        int delta = (int) (25 * density); // rayon de détection de 25dip
        // -1 means no candidate has been found yet, because real squared distances are never
        // negative.
        float minDeltaX = -1;

        Marker currentMin = null;
        for (Marker marker : markerList) {

            Point p = map.getProjection().toScreenLocation(marker.getPosition());

            float deltaX = p.x - x;
            float absoluteDeltaX = Math.abs(deltaX);
            if (absoluteDeltaX > delta) continue;
            float deltaY = p.y - y;
            float absoluteDeltaY = Math.abs(deltaY);
            if (absoluteDeltaY > delta) continue;
            if (minDeltaX == -1) {
                minDeltaX = absoluteDeltaX * absoluteDeltaX + absoluteDeltaY * absoluteDeltaY;
                currentMin = marker;
                continue;
            }

            float newDelta = absoluteDeltaX * absoluteDeltaX + absoluteDeltaY * absoluteDeltaY;
            if (minDeltaX > newDelta) {
                minDeltaX = newDelta;
                currentMin = marker;
            }

        }
        return currentMin;
    }

    
    public View getInfoWindow() {
        return infoWindow;
    }

    
    public void setInfoWindow(View infoWindow) {
        this.infoWindow = infoWindow;
    }

    
    public void setCurrentMarker(Marker currentMarker) {
        this.currentMarker = currentMarker;
    }

    public class MyGestureListener extends GestureDetector.SimpleOnGestureListener 
    {

        /**
         * Drawable resource id whose intrinsic height is added to the vertical offset when
         * forwarding taps to the info window.
         */
        public int markerId;

        public MyGestureListener(int markerId) {
            this.markerId = markerId;

        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.zoomIn();
            map.animateCamera(cameraUpdate, 300,
                    null);
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            // Returning true marks the remaining events of a double tap as handled, so they are
            // kept from the map.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
        	super.onSingleTapConfirmed(e);
            if (currentMarker != null && currentMarker.isInfoWindowShown()) {
                if (map != null && infoWindow != null) {
                    Point p = map.getProjection().toScreenLocation(currentMarker.getPosition());

                    boolean returnValue = false;
                    if (getContext() != null) {
                        Resources r = getContext().getResources();
                        @SuppressWarnings("deprecation")
                        Drawable d = r.getDrawable(markerId);

                        MotionEvent copy = MotionEvent.obtain(e);
                        if(copy != null){
                            // Assumes the window is centred over the marker, with its bottom
                            // bottomOffsetPixels plus the marker drawable's height above the
                            // marker. With marker (500,800), tap (520,700), window 200x150, offset
                            // 0 and drawable 40 tall, the copy lands at (120,90).
                            copy.offsetLocation(-p.x + infoWindow.getWidth() / 2, -p.y + infoWindow.getHeight() + bottomOffsetPixels + d.getIntrinsicHeight());
                            returnValue = infoWindow.dispatchTouchEvent(copy);
                            // The copy comes from MotionEvent's pool, so it is recycled once
                            // dispatch is done.
                            copy.recycle();
                        }
                    }

                    
                    if (returnValue) return true;
                }
            }
            // sinon, affiche ou masque l'info-bulle du marker touché
            Marker hitMarker = getClickedMarker(e);

            if (hitMarker != null) {
                if (hitMarker.isInfoWindowShown()) hitMarker.hideInfoWindow();
                else {
                    hitMarker.showInfoWindow();
                    centerMapOnInfoWindow(hitMarker);
                    
                }
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
        	 super.onSingleTapUp(e);
            // Returning false over a map control lets dispatchTouchEvent pass the up event to the
            // children, so the control still works.
            if(isClickOnZoomControl(e))return false;
            if(isClickOnMyLocationControl(e))return false;
            if(isClickOnCompasControl(e))return false;
            

            return true;
        }
    }

    public List<Marker> getMarkerList() {
        return markerList;
    }

    public void setMarkerList(List<Marker> markerList) {
        this.markerList = markerList;
    }
    public void addMarkerToMarkelList(Marker marker)
    {
        markerList.add(marker);
    }

}
