/*
 * Stand-in (stubs/) for Google Maps' GoogleMap. It draws no tiles: its view is a plain list with
 * one row per marker it was given, showing the marker's title, and a tap on a row goes to the
 * marker click listener. The camera is only kept, not drawn.
 */
package com.google.android.gms.maps;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final LinearLayout markerRows;
    private OnMarkerClickListener onMarkerClickListener;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);

    GoogleMap(LinearLayout markerRows) {
        this.markerRows = markerRows;
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options);
        TextView row = new TextView(markerRows.getContext());
        row.setText(marker.getTitle());
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onMarkerClickListener != null) {
                    onMarkerClickListener.onMarkerClick(marker);
                }
            }
        });
        markerRows.addView(row);
        return marker;
    }

    public void clear() {
        markerRows.removeAllViews();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.position;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }
}
