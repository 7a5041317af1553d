// Stand-in for the GoCoder streaming SDK, which no registry serves and which needs a camera and a
// streaming server: WowzaGoCoder.init refuses every licence key, so nothing behind it streams.
package com.wowza.gocoder.sdk.api.broadcast;

import com.wowza.gocoder.sdk.api.configuration.WZMediaConfig;
import com.wowza.gocoder.sdk.api.data.WZDataMap;
import com.wowza.gocoder.sdk.api.devices.WZAudioDevice;
import com.wowza.gocoder.sdk.api.devices.WZCameraView;
import com.wowza.gocoder.sdk.api.errors.WZStreamingError;

public class WZBroadcastConfig {
    private String mHostAddress;
    private String mUsername;

    public WZBroadcastConfig(WZMediaConfig mediaConfig) { }

    public void setStreamMetadata(WZDataMap metadata) { }
    public void setVideoBroadcaster(WZCameraView cameraView) { }
    public void setAudioBroadcaster(WZAudioDevice audioDevice) { }
    public void setHostAddress(String hostAddress) { mHostAddress = hostAddress; }
    public void setPortNumber(int port) { }
    public void setApplicationName(String applicationName) { }
    public void setStreamName(String streamName) { }
    public void setUsername(String username) { mUsername = username; }
    public String getUsername() { return mUsername; }
    public void setPassword(String password) { }

    public WZStreamingError validateForBroadcast() {
        return mHostAddress == null ? new WZStreamingError("No host address.") : null;
    }
}
