// Stand-in for the Android WebRTC engine (io.github.webrtc-sdk:android), whose native library loads
// only on Android: the members the call dialogs use, with the real package's names and signatures.
// The engine's part is done plainly from its input: offer and answer SDP text with an m= line for
// each track, one local host candidate after setLocalDescription, connected once both descriptions
// are set and a remote candidate was added, and the remote tracks from the remote SDP's m= lines.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Callbacks run synchronously here: every SdpObserver and Observer call fires on the calling
 * thread before the method returns, whereas the Android engine reports them later on its own
 * signaling thread. Media constraints, ICE servers and stream ids are ignored, and only
 * onIceCandidate, onAddTrack and onConnectionChange are ever called, so no signaling, ICE
 * connection or gathering change is reported.
 */
public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onConnectionChange(PeerConnectionState newState) { }

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) { }
    }

    public static class IceServer {
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private static final AtomicInteger PORTS = new AtomicInteger(50000);

    private final Observer observer;
    private final List<MediaStreamTrack> localTracks = new ArrayList<>();
    private SessionDescription local;
    private SessionDescription remote;
    private boolean remoteCandidate;
    private PeerConnectionState state = PeerConnectionState.NEW;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        localTracks.add(track);
        return new RtpSender();
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (state == PeerConnectionState.CLOSED) {
            sdpObserver.onCreateFailure("peer connection is closed");
            return;
        }
        List<String> kinds = new ArrayList<>();
        for (MediaStreamTrack t : localTracks) kinds.add(t.kind());
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp(kinds)));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (state == PeerConnectionState.CLOSED || remote == null || remote.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("no remote offer to answer");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp(mediaKinds(remote.description))));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (state == PeerConnectionState.CLOSED) {
            sdpObserver.onSetFailure("peer connection is closed");
            return;
        }
        if (sdp.type == SessionDescription.Type.ANSWER && (remote == null || remote.type != SessionDescription.Type.OFFER)) {
            sdpObserver.onSetFailure("no remote offer for this answer");
            return;
        }
        local = sdp;
        sdpObserver.onSetSuccess();
        observer.onIceCandidate(new IceCandidate("0", 0,
                "candidate:1 1 udp 2122260223 127.0.0.1 " + PORTS.getAndIncrement() + " typ host"));
        maybeConnect();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        List<String> kinds = mediaKinds(sdp.description);
        if (state == PeerConnectionState.CLOSED) {
            sdpObserver.onSetFailure("peer connection is closed");
            return;
        }
        if (sdp.description == null || !sdp.description.startsWith("v=0") || kinds.isEmpty()) {
            sdpObserver.onSetFailure("failed to parse the session description");
            return;
        }
        if (sdp.type == SessionDescription.Type.ANSWER && (local == null || local.type != SessionDescription.Type.OFFER)) {
            sdpObserver.onSetFailure("no local offer for this answer");
            return;
        }
        remote = sdp;
        sdpObserver.onSetSuccess();
        MediaStream stream = new MediaStream();
        for (String kind : kinds) {
            MediaStreamTrack track = MediaStreamTrack.AUDIO_TRACK_KIND.equals(kind) ? new AudioTrack() : new VideoTrack();
            observer.onAddTrack(new RtpReceiver(track), new MediaStream[] {stream});
        }
        maybeConnect();
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        // Any non-null candidate text is accepted without parsing, where the Android engine
        // rejects a candidate it cannot parse.
        if (state == PeerConnectionState.CLOSED || remote == null || candidate == null || candidate.sdp == null) return false;
        remoteCandidate = true;
        maybeConnect();
        return true;
    }

    public void close() {
        state = PeerConnectionState.CLOSED;
    }

    public void dispose() {
        close();
    }

    /**
     * Skips the CONNECTING state the Android engine reports, and the connection can never reach
     * FAILED here.
     */
    private void maybeConnect() {
        if (state == PeerConnectionState.NEW && local != null && remote != null && remoteCandidate) {
            state = PeerConnectionState.CONNECTED;
            observer.onConnectionChange(state);
        }
    }

    private String sdp(List<String> kinds) {
        StringBuilder b = new StringBuilder("v=0\r\no=- ").append(System.nanoTime())
                .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (int i = 0; i < kinds.size(); i++) {
            boolean audio = MediaStreamTrack.AUDIO_TRACK_KIND.equals(kinds.get(i));
            boolean sending = false;
            for (MediaStreamTrack t : localTracks) sending |= t.kind().equals(kinds.get(i));
            b.append("m=").append(kinds.get(i)).append(" 9 UDP/TLS/RTP/SAVPF ").append(audio ? "111" : "96").append("\r\n")
                    .append("c=IN IP4 0.0.0.0\r\n")
                    .append("a=mid:").append(i).append("\r\n")
                    .append(sending ? "a=sendrecv" : "a=recvonly").append("\r\n")
                    .append(audio ? "a=rtpmap:111 opus/48000/2" : "a=rtpmap:96 VP8/90000").append("\r\n");
        }
        return b.toString();
    }

    private static List<String> mediaKinds(String sdp) {
        List<String> kinds = new ArrayList<>();
        if (sdp == null) return kinds;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=") && line.indexOf(' ') > 2) kinds.add(line.substring(2, line.indexOf(' ')));
        }
        return kinds;
    }
}
