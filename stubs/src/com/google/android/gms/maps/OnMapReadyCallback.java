// Stand-in for Google Maps (com.google.android.gms.maps): the served library draws nothing
// without the Play-services app, so this one draws no map either; it keeps what the app asks of
// it and shows that as text.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
