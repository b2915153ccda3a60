// Stand-in for the Google Maps SDK (com.google.android.m4b.maps), written from the app's calls.
package com.google.android.m4b.maps;

import com.google.android.m4b.maps.model.CameraPosition;
import com.google.android.m4b.maps.model.LatLng;

/**
 * A camera change: a new target (null keeps it), a new zoom (NaN keeps it) or a zoom step.
 */
public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final float zoomBy;

    CameraUpdate(LatLng target, float zoom, float zoomBy) {
        this.target = target;
        this.zoom = zoom;
        this.zoomBy = zoomBy;
    }

    /**
     * Zoom stays within 2..21, as on the map.
     */
    CameraPosition apply(CameraPosition camera) {
        float newZoom = Float.isNaN(zoom) ? camera.zoom + zoomBy : zoom;
        return new CameraPosition(target != null ? target : camera.target, Math.max(2, Math.min(21, newZoom)),
                camera.tilt, camera.bearing);
    }
}
