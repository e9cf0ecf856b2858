// Stand-in for the Android WebRTC engine (io.github.webrtc-sdk:android), whose native library loads
// only on Android: the members the call dialogs use, with the real package's names and signatures.
package org.webrtc;

public interface EglBase {
    interface Context {
        long getNativeEglContext();
    }

    static EglBase create() {
        return new EglBase() {
            private final Context context = () -> 0L;

            @Override public Context getEglBaseContext() { return context; }

            @Override public void release() { }
        };
    }

    Context getEglBaseContext();

    void release();
}
