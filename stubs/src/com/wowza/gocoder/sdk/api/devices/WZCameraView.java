// Stand-in for the GoCoder streaming SDK, which no registry serves and which needs a camera and a
// streaming server: WowzaGoCoder.init refuses every licence key, so nothing behind it streams.
package com.wowza.gocoder.sdk.api.devices;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The camera preview; with no camera it shows an empty area.
 */
public class WZCameraView extends View {
    private boolean mPreviewPaused;

    public WZCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isPreviewPaused() { return mPreviewPaused; }
    public void startPreview() { mPreviewPaused = false; }
    public void onResume() { mPreviewPaused = false; }
    public void onPause() { mPreviewPaused = true; }
    public void switchCamera() { }
}
