// Stand-in for Google Maps (com.google.android.gms.maps): keeps the markers and the camera and
// writes them into the fragment's text view instead of drawing them.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

public class GoogleMap {
    private final StringBuilder mMarkers = new StringBuilder();
    private String mCamera = "";
    private TextView mView;

    void attach(TextView view) {
        mView = view;
        show();
    }

    public void addMarker(MarkerOptions options) {
        mMarkers.append(format("Marker", options.getPosition())).append('\n');
        show();
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = format("Camera", update.target) + String.format(Locale.US, " zoom %.1f", update.zoom);
        show();
    }

    private static String format(String what, LatLng position) {
        return String.format(Locale.US, "%s %.6f, %.6f", what, position.latitude, position.longitude);
    }

    private void show() {
        if (mView != null)
            mView.setText("Map\n" + mMarkers + mCamera);
    }
}
