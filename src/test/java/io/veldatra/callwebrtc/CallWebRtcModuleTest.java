/*
 * Drives the callWebRtc module through the page instance of a started LoveMainEntry, recording
 * every global event with its channel name. The tests check events, dialog instances and visible
 * views for outgoing and incoming calls, both one-to-one and group, as well as permission results
 * and SDP failure. call idles the main looper after each module method, so callbacks the dialogs
 * post have run before any assertion. find and click work on the latest shown dialog's view tree.
 */
package io.veldatra.callwebrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.veldatra.entry.LoveMainEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CallWebRtcModuleTest {
    /**
     * Minimal media sections with mids 0 and 1; sdp() prefixes a session header to build remote
     * descriptions.
     */
    private static final String AUDIO = "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\n";
    private static final String VIDEO = "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\n";
    /**
     * A loopback host candidate, used as the remote ICE input.
     */
    private static final String CANDIDATE = "candidate:2 1 udp 2122260223 127.0.0.1 40000 typ host";

    private LoveMainEntry activity;
    private UniSDKInstance page;
    private final List<Map<String, Object>> events = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(LoveMainEntry.class).setup().get();
        page = activity.getUniSDKInstance();
        // The channel name is stored in each event under "channel", so tests can tell one-to-one
        // events from group events.
        page.setGlobalEventListener((name, data) -> {
            data.put("channel", name);
            events.add(data);
        });
    }

    private void grant() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Arguments must alternate String keys and values.
     */
    private static JSONObject json(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static String sdp(String media) {
        return "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n" + media;
    }

    private void call(String method, Object... args) throws Exception {
        page.callModuleMethod("callWebRtc", method, args);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Map<String, Object>> events(String type) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> e : events) if (type.equals(e.get("type"))) out.add(e);
        return out;
    }

    /**
     * Depth-first search returning the first TextView whose text matches; contentEquals works
     * because getText returns a CharSequence.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    private void click(String label) {
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean incomingNotificationShown() {
        // The tests treat a posted notification with id 9001 as the incoming-call notification.
        return shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(9001) != null;
    }

    @Test
    public void outgoingVideoCallOffersConnectsAndHangsUp() throws Exception {
        grant();
        call("open", json("name", "Bob", "video", true), null);
        call("createOffer");
        String offer = (String) events("offer").get(0).get("sdp");
        assertTrue(offer.contains("m=audio") && offer.contains("m=video"));
        assertEquals("callWebRtcEvent", events("offer").get(0).get("channel"));
        // The test expects exactly one candidate event after the offer is created.
        assertEquals(1, events("iceCandidate").size());

        call("setRemoteSdp", json("type", "answer", "sdp", sdp(AUDIO + VIDEO)));
        // No connected event is expected after the answer alone, only after a remote candidate is
        // added.
        assertTrue(events("connected").isEmpty());
        call("addIce", json("candidate", CANDIDATE, "sdpMid", "0", "sdpMLineIndex", 0));
        assertEquals(1, events("connected").size());

        call("hangup");
        assertEquals("user", events("hangup").get(0).get("reason"));
        assertNull(CallWebRtcDialog.getInstance());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void incomingVoiceCallIsAcceptedAndAnswered() throws Exception {
        grant();
        call("open", json("incoming", true, "name", "Ann", "video", false), null);
        assertTrue(incomingNotificationShown());

        click("接听");
        assertEquals(1, events("accepted").size());
        assertFalse(incomingNotificationShown());

        call("setRemoteSdp", json("type", "offer", "sdp", sdp(AUDIO)));
        String answer = (String) events("answer").get(0).get("sdp");
        assertTrue(answer.contains("m=audio"));
        // The answer must contain audio only, since the call has no camera track and the remote
        // offer had no video.
        assertFalse(answer.contains("m=video"));
        call("hangup");
    }

    @Test
    public void openWaitsForCameraAndMicrophone() throws Exception {
        // Without granted permissions, open requests them with code 2001 and creates no dialog
        // yet.
        call("open", json("name", "Bob"), null);
        assertNull(CallWebRtcDialog.getInstance());
        assertEquals(2001, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Result 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED; here the test expects the
        // dialog to open with only the camera reported, as granted.
        activity.onRequestPermissionsResult(2001, new String[] {Manifest.permission.CAMERA}, new int[] {0});
        assertNotNull(CallWebRtcDialog.getInstance());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        call("hangup");

        String[] both = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        call("open", json("name", "Bob"), null);
        // A denied camera fails the one-to-one call with "permission denied"; the group voice call
        // below opens anyway, but a denied microphone fails it.
        activity.onRequestPermissionsResult(2001, both, new int[] {-1, 0});
        assertNull(CallWebRtcDialog.getInstance());
        assertEquals("permission denied", events("error").get(0).get("message"));
        call("openGroup", json("name", "Team", "video", false));
        activity.onRequestPermissionsResult(2001, both, new int[] {-1, 0});
        assertNotNull(GroupCallDialog.getInstance());
        call("groupHangup");
        call("openGroup", json("name", "Team", "video", false));
        activity.onRequestPermissionsResult(2001, both, new int[] {0, -1});
        assertNull(GroupCallDialog.getInstance());
        assertEquals("groupCallRtcEvent", events("error").get(1).get("channel"));
    }

    @Test
    public void failingRemoteDescriptionGivesError() throws Exception {
        grant();
        call("open", json("name", "Bob", "video", false), null);
        // An unparsable description must produce exactly one error event.
        call("setRemoteSdp", json("type", "answer", "sdp", "not sdp"));
        assertEquals(1, events("error").size());
        call("hangup");
    }

    @Test
    public void outgoingGroupCallConnectsEachMember() throws Exception {
        grant();
        call("openGroup", json("name", "Team", "video", true));
        call("groupAddPeer", json("peerId", "p1", "name", "Ann"));
        call("groupAddPeer", json("peerId", "p2", "name", "Bob"));
        call("groupOfferTo", json("peerId", "p1"));
        call("groupOfferTo", json("peerId", "p2"));
        assertEquals("p1", events("offer").get(0).get("peerId"));
        assertEquals("p2", events("offer").get(1).get("peerId"));
        assertEquals("groupCallRtcEvent", events("offer").get(0).get("channel"));
        // A request with no peerId must produce no offer and no error, and must keep the dialog
        // open.
        call("groupOfferTo", json("name", "Cat"));
        assertTrue(events("offer").size() == 2 && events("error").isEmpty() && GroupCallDialog.getInstance() != null);

        call("groupSetRemoteSdp", json("peerId", "p1", "type", "answer", "sdp", sdp(AUDIO + VIDEO)));
        call("groupAddIce", json("peerId", "p1", "candidate", CANDIDATE, "sdpMid", "0", "sdpMLineIndex", 0));
        assertEquals(1, events("peerConnected").size());
        assertEquals("p1", events("peerConnected").get(0).get("peerId"));

        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(find(dialog, "Ann"));
        // Removing p1 must take its tile label away and leave the other member's tile.
        call("groupRemovePeer", json("peerId", "p1"));
        assertNull(find(dialog, "Ann"));
        assertNotNull(find(dialog, "Bob"));

        call("groupHangup");
        assertEquals("user", events("hangup").get(0).get("reason"));
        assertNull(GroupCallDialog.getInstance());
    }

    @Test
    public void incomingGroupCallIsAcceptedAndAnswersAMember() throws Exception {
        grant();
        call("openGroup", json("incoming", true, "name", "Team", "video", false));
        assertTrue(incomingNotificationShown());

        click("接听");
        assertEquals(1, events("accepted").size());
        assertFalse(incomingNotificationShown());

        // An offer from a member never added must still be answered, tagged with its id.
        call("groupSetRemoteSdp", json("peerId", "p3", "type", "offer", "sdp", sdp(AUDIO)));
        assertEquals("p3", events("answer").get(0).get("peerId"));
        call("groupHangup");
    }
}
