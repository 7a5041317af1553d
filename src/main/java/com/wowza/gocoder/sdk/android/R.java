package com.wowza.gocoder.sdk.android;

public final class R {
    public static final class attr {
        public static final int defaultCamera = 0x7f020065;
        public static final int frameSizePreset = 0x7f020077;
        public static final int scaleMode = 0x7f0200ea;
    }
    public static final class id {
        public static final int back = 0x7f07001f;
        public static final int center = 0x7f070027;
        public static final int crop = 0x7f070035;
        public static final int fill = 0x7f070041;
        public static final int frameSize1280x720 = 0x7f070046;
        public static final int frameSize1920x1080 = 0x7f070047;
        public static final int frameSize320x240 = 0x7f070048;
        public static final int frameSize3840x2160 = 0x7f070049;
        public static final int frameSize640x480 = 0x7f07004a;
        public static final int frameSize960x540 = 0x7f07004b;
        public static final int front = 0x7f07004c;
    }
    public static final class styleable {
        public static final int[] WZCameraView = {
            0x7f020065, 0x7f020077, 0x7f0200ea
        };
        public static final int WZCameraView_defaultCamera = 0;
        public static final int WZCameraView_frameSizePreset = 1;
        public static final int WZCameraView_scaleMode = 2;
    }
}
