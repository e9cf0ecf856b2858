// Stand-in for the Android WebRTC engine (io.github.webrtc-sdk:android), whose native library loads
// only on Android: the members the call dialogs use, with the real package's names and signatures.
package org.webrtc;

import android.content.Context;

/** Two cameras: "0" facing back and "1" facing front. */
public class Camera2Enumerator {
    private static final String BACK = "0";
    private static final String FRONT = "1";

    public Camera2Enumerator(Context context) {
    }

    /**
     * In this stub the list is fixed; the real Camera2Enumerator asks the system camera service
     * for the device's cameras.
     */
    public String[] getDeviceNames() {
        return new String[] {BACK, FRONT};
    }

    public boolean isFrontFacing(String deviceName) {
        return FRONT.equals(deviceName);
    }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Capturer(deviceName);
    }

    private static final class Capturer implements CameraVideoCapturer {
        private String device;
        private CapturerObserver observer;

        Capturer(String device) {
            this.device = device;
        }

        @Override
        public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver capturerObserver) {
            observer = capturerObserver;
        }

        @Override
        public void startCapture(int width, int height, int framerate) {
            if (observer != null) observer.onCapturerStarted(true);
        }

        @Override
        public void stopCapture() {
            if (observer != null) observer.onCapturerStopped();
        }

        @Override
        public void dispose() {
            observer = null;
        }

        @Override
        public void switchCamera(CameraSwitchHandler handler) {
            device = FRONT.equals(device) ? BACK : FRONT;
            if (handler != null) handler.onCameraSwitchDone(FRONT.equals(device));
        }
    }
}
