// Stand-in for the GoCoder streaming SDK, which no registry serves and which needs a camera and a
// streaming server: WowzaGoCoder.init refuses every licence key, so nothing behind it streams.
package com.wowza.gocoder.sdk.api.broadcast;

import com.wowza.gocoder.sdk.api.status.WZState;
import com.wowza.gocoder.sdk.api.status.WZStatus;
import com.wowza.gocoder.sdk.api.status.WZStatusCallback;

public class WZBroadcast {
    private final WZStatus mStatus = new WZStatus();

    public WZStatus getStatus() { return mStatus; }

    public void startBroadcast(WZBroadcastConfig config, WZStatusCallback callback) {
        mStatus.setState(WZState.RUNNING);
        callback.onWZStatus(mStatus);
    }

    public void endBroadcast(WZStatusCallback callback) {
        mStatus.setState(WZState.STOPPED);
        callback.onWZStatus(mStatus);
    }
}
