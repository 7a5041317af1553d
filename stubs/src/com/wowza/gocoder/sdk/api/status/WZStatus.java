// Stand-in for the GoCoder streaming SDK, which no registry serves and which needs a camera and a
// streaming server: WowzaGoCoder.init refuses every licence key, so nothing behind it streams.
package com.wowza.gocoder.sdk.api.status;

import com.wowza.gocoder.sdk.api.errors.WZError;

public class WZStatus {
    private int mState = WZState.IDLE;
    private WZError mLastError;

    public int getState() { return mState; }
    public void setState(int state) { mState = state; }
    public WZError getLastError() { return mLastError; }
    public boolean isReady() { return mState == WZState.IDLE; }
    public boolean isRunning() { return mState == WZState.RUNNING; }
}
