/*
 * Maps a fix-type code from `FixType` to the string and drawable resources used to display it.
 * Codes without a case fall back to the unknown string or image. `FixType.NULL` has its own string
 * but no image case, so it shows `small_unknown`.
 */
package com.norsato.TrackingAgent;

import com.norsato.core.position.FixType;

public final class PositionUtility {

    /**
     * Returns a string resource id. For example, `FixType.WLAN` gives `R.string.wlan`, and any
     * unmatched value keeps `R.string.unknown`.
     */
    public static int getStringResourceForFixType(int fixType) {

        int id = R.string.unknown;

        switch (fixType) {

            case FixType.GPS:
                id = R.string.gps;
                break;
            case FixType.CELLTOWER:
                id = R.string.cell_tower;
                break;
            case FixType.WLAN:
                id = R.string.wlan;
                break;
            case FixType.GEOLOCATION:
                id = R.string.geo_location;
                break;
            case FixType.NULL:
                id = R.string.null_fix;
                break;
            case FixType.PRIVATE:
                id = R.string.private_fix;
                break;
        }

        return id;
    }

    /**
     * Returns a drawable resource id by the same lookup. `FixType.PRIVATE` gives
     * `R.drawable.privacy`.
     */
    public static int getImageResourceForFixType(int fixType) {

        int id = R.drawable.small_unknown;

        switch (fixType) {

            case FixType.GPS:
                id = R.drawable.small_gps;
                break;
            case FixType.CELLTOWER:
                id = R.drawable.small_celltower;
                break;
            case FixType.WLAN:
                id = R.drawable.small_wifi;
                break;
            case FixType.GEOLOCATION:
                id = R.drawable.small_geolocation;
                break;
            case FixType.PRIVATE:
                id = R.drawable.privacy;
                break;
        }

        return id;
    }
}
