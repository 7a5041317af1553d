package com.norsato.TrackingAgent;

public final class PositionUtility {

    /**
     * Maps a fix type code to its label string. Code 2 and any code not listed get the unknown
     * label.
     */
    public static int getStringResourceForFixType(int fixType) {

        int id = R.string.unknown;

        switch (fixType) {

            case 0:
                id = R.string.gps;
                break;
            case 1:
                id = R.string.cell_tower;
                break;
            case 3:
                id = R.string.wlan;
                break;
            case 4:
                id = R.string.geo_location;
                break;
            case 5:
                id = R.string.null_fix;
                break;
            case 6:
                id = R.string.private_fix;
                break;
        }

        return id;
    }

    /**
     * Icon version of the label mapping. Code 5 has no icon of its own here, so it gets the
     * unknown image, as do 2 and any code not listed.
     */
    public static int getImageResourceForFixType(int fixType) {

        int id = R.drawable.small_unknown;

        switch (fixType) {

            case 0:
                id = R.drawable.small_gps;
                break;
            case 1:
                id = R.drawable.small_celltower;
                break;
            case 3:
                id = R.drawable.small_wifi;
                break;
            case 4:
                id = R.drawable.small_geolocation;
                break;
            case 6:
                id = R.drawable.privacy;
                break;
        }

        return id;
    }
}
