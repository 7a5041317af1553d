// Stand-in for the GoCoder streaming SDK, which no registry serves and which needs a camera and a
// streaming server: WowzaGoCoder.init refuses every licence key, so nothing behind it streams.
package com.wowza.gocoder.sdk.api.status;

public final class WZState {
    public static final int IDLE = 0;
    public static final int RUNNING = 2;
    public static final int STOPPED = 4;

    public static String toLabel(int state) {
        switch (state) {
            case RUNNING: return "Running";
            case STOPPED: return "Stopped";
            default: return "Idle";
        }
    }
}
