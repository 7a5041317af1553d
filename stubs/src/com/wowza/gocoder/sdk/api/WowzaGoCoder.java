// Stand-in for the GoCoder streaming SDK, which no registry serves and which needs a camera and a
// streaming server: WowzaGoCoder.init refuses every licence key, so nothing behind it streams.
package com.wowza.gocoder.sdk.api;

import android.content.Context;

import com.wowza.gocoder.sdk.api.errors.WZError;

public final class WowzaGoCoder {
    private static WZError sLastError;

    /**
     * Checks the licence key; this stand-in has no licence server and refuses every key.
     */
    public static WowzaGoCoder init(Context context, String licenseKey) {
        sLastError = new WZError("The licence key " + licenseKey + " is not valid.");
        return null;
    }

    public static WZError getLastError() {
        return sLastError;
    }
}
