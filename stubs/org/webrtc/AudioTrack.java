// Stand-in for the Android WebRTC engine (io.github.webrtc-sdk:android), whose native library loads
// only on Android: the members the call dialogs use, with the real package's names and signatures.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack() {
        super(AUDIO_TRACK_KIND);
    }
}
