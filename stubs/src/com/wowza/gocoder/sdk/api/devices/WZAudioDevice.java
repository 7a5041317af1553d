// Stand-in for the GoCoder streaming SDK, which no registry serves and which needs a camera and a
// streaming server: WowzaGoCoder.init refuses every licence key, so nothing behind it streams.
package com.wowza.gocoder.sdk.api.devices;

public class WZAudioDevice {
}
