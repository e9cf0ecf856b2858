// Stand-in for the Android WebRTC engine (io.github.webrtc-sdk:android), whose native library loads
// only on Android: the members the call dialogs use, with the real package's names and signatures.
package org.webrtc;

public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
