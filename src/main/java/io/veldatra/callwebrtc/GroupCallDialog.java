/*
 * Runs a full-screen mesh group call: one shared Media supplies the local tracks, and each member
 * id maps to a Peer with its own PeerConnection, optional renderer and tile in a scrolling column.
 * open always starts on the incoming bar; for an outgoing call the caller switches with
 * skipIncomingUi. addPeer creates a member's connection and tile. offerTo and setRemoteSdp call
 * addPeer first, so members can appear implicitly. removePeer and hangup dispose connections. As
 * in the one-to-one dialog, callbacks go through post and are dropped after hangup.
 */
package io.veldatra.callwebrtc;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 群通话全屏对话框（mesh）：每个成员一条 PeerConnection，本地麦克风/摄像头轨共用。
 * 所有 GroupCallback 都在主线程回到 CallWebRtcModule。
 */
public class GroupCallDialog extends Dialog {

	/**
	 * Each signaling callback carries the member id it belongs to, so the module can route SDP and
	 * ICE per member.
	 */
	public interface GroupCallback {
		void onOffer(String peerId, String sdp);
		void onAnswer(String peerId, String sdp);
		void onIceCandidate(String peerId, String candidate, String sdpMid, int sdpMLineIndex);
		void onPeerConnected(String peerId);
		void onHangup(String reason);
		void onAccepted();
		void onError(String message);
	}

	/**
	 * Set by open and cleared by hangup only while it still points to this dialog.
	 */
	private static GroupCallDialog instance;

	/** 当前群通话的对话框；没有时为 null */
	public static GroupCallDialog getInstance() {
		return instance;
	}

	/** 一个成员：连接、画面和它的格子 */
	private static final class Peer {
		PeerConnection pc;
		SurfaceViewRenderer view;
		View tile;
	}

	private final Activity activity;
	private final boolean isVideo;
	private final String name;
	private final GroupCallback callback;
	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * Lookup is by member id, and insertion order is kept, so hangup closes members in the order
	 * they were added.
	 */
	private final Map<String, Peer> peers = new LinkedHashMap<>();

	private CallWebRtcDialog.Media media;
	private LinearLayout tiles;
	private LinearLayout incomingBar;
	private LinearLayout callBar;
	private Button muteButton;
	private boolean ended;

	public GroupCallDialog(Activity activity, boolean isVideo, String name, GroupCallback callback) {
		super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		this.activity = activity;
		this.isVideo = isVideo;
		this.name = name == null || name.isEmpty() ? "群通话" : name;
		this.callback = callback;
		setCancelable(false);
	}

	/** 显示对话框的来电界面（群名、接听、拒绝） */
	public void open() {
		instance = this;
		// Created once before any member, so every connection built by connect shares the same
		// tracks.
		media = new CallWebRtcDialog.Media(activity, isVideo);

		LinearLayout column = new LinearLayout(activity);
		column.setOrientation(LinearLayout.VERTICAL);
		column.setBackgroundColor(Color.BLACK);
		column.setPadding(0, media.dp(24), 0, media.dp(24));
		column.addView(media.text(name, 22));
		column.addView(media.text(isVideo ? "群视频通话" : "群语音通话", 15));

		tiles = new LinearLayout(activity);
		tiles.setOrientation(LinearLayout.VERTICAL);
		// The local preview tile exists only when Media found a camera.
		if (media.localView != null) tiles.addView(tile("我", media.localView));
		ScrollView scroll = new ScrollView(activity);
		scroll.addView(tiles);
		// Zero height with weight 1 gives the scrolling tiles all space left between the header
		// texts and the bars.
		column.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

		incomingBar = media.bar();
		incomingBar.addView(media.button("拒绝", CallWebRtcDialog.Media.RED, v -> hangup("declined")));
		incomingBar.addView(media.button("接听", CallWebRtcDialog.Media.GREEN, v -> accept()));
		column.addView(incomingBar);

		callBar = media.bar();
		muteButton = media.button("静音", CallWebRtcDialog.Media.GRAY, v -> toggleMute());
		callBar.addView(muteButton);
		callBar.addView(media.button("挂断", CallWebRtcDialog.Media.RED, v -> hangup("user")));
		// Hidden at first, whether or not the call is incoming; skipIncomingUi or accept reveals
		// it.
		callBar.setVisibility(View.GONE);
		column.addView(callBar);

		setContentView(column);
		show();
	}

	/** 非来电：直接进入通话界面 */
	public void skipIncomingUi() {
		incomingBar.setVisibility(View.GONE);
		callBar.setVisibility(View.VISIBLE);
	}

	private void accept() {
		skipIncomingUi();
		callback.onAccepted();
	}

	/**
	 * A tile is a 180 dp tall video view over a label. Voice tiles have only the label.
	 */
	private View tile(String label, View video) {
		LinearLayout t = new LinearLayout(activity);
		t.setOrientation(LinearLayout.VERTICAL);
		t.setPadding(0, media.dp(8), 0, media.dp(8));
		if (video != null) t.addView(video, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, media.dp(180)));
		t.addView(media.text(label, 15));
		return t;
	}

	/** 加成员：一个格子和一条连接 */
	public void addPeer(final String peerId, String peerName) {
		// Ignoring null or known ids makes repeated calls harmless, which offerTo and setRemoteSdp
		// rely on.
		if (peerId == null || peers.containsKey(peerId)) return;
		final Peer p = new Peer();
		p.view = isVideo ? media.renderer(false) : null;
		p.pc = media.connect(new CallWebRtcDialog.Media.PeerObserver() {
			@Override public void onIceCandidate(IceCandidate c) {
				post(() -> callback.onIceCandidate(peerId, c.sdp, c.sdpMid, c.sdpMLineIndex));
			}
			@Override public void onConnectionChange(PeerConnection.PeerConnectionState state) {
				// Only CONNECTED is reported; a failed member connection stays until removePeer or
				// hangup.
				if (state == PeerConnection.PeerConnectionState.CONNECTED) post(() -> callback.onPeerConnected(peerId));
			}
			@Override public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
				MediaStreamTrack track = receiver.track();
				if (track instanceof VideoTrack && p.view != null) ((VideoTrack) track).addSink(p.view);
			}
		});
		// A null or empty name shows the id instead; members added implicitly get a null name, so
		// their tiles show the id.
		p.tile = tile(peerName == null || peerName.isEmpty() ? peerId : peerName, p.view);
		tiles.addView(p.tile);
		peers.put(peerId, p);
	}

	/** 对某成员发 offer */
	public void offerTo(final String peerId) {
		if (ended) return;
		// With a null id, addPeer returns and get finds nothing, so no offer is made and no error
		// is raised.
		addPeer(peerId, null);
		Peer p = peers.get(peerId);
		if (p != null) media.local(p.pc, true, sdp -> post(() -> callback.onOffer(peerId, sdp)), this::fail);
	}

	/** 某成员的 offer（未加过的成员也接受）自动应答；answer 只设置 */
	public void setRemoteSdp(final String peerId, String type, String sdp) {
		if (ended) return;
		// An offer from a member not added yet creates its connection and tile before the
		// description is set.
		addPeer(peerId, null);
		media.remote(peers.get(peerId).pc, type, sdp, answer -> post(() -> callback.onAnswer(peerId, answer)), this::fail);
	}

	public void addIce(String peerId, String candidate, String sdpMid, int sdpMLineIndex) {
		Peer p = peers.get(peerId);
		// Candidates for unknown ids are dropped, not queued.
		if (p != null) p.pc.addIceCandidate(new IceCandidate(sdpMid, sdpMLineIndex, candidate));
	}

	/** 移除成员：关闭它的连接、去掉格子 */
	public void removePeer(String peerId) {
		// Unknown ids return null and are ignored.
		Peer p = peers.remove(peerId);
		if (p == null) return;
		close(p);
		tiles.removeView(p.tile);
	}

	public void toggleMute() {
		if (media != null) media.toggleMute(muteButton);
	}

	/** 关闭所有连接、停止采集、关闭对话框；onHangup 只回调一次 */
	public void hangup(String reason) {
		if (ended) return;
		ended = true;
		if (instance == this) instance = null;
		// Member connections and renderers are released before Media disposes the shared factory
		// and EGL base.
		for (Peer p : new ArrayList<>(peers.values())) close(p);
		peers.clear();
		if (media != null) media.release();
		try { dismiss(); } catch (Exception ignore) {}
		// Called directly, since post would drop it now that ended is true.
		callback.onHangup(reason);
	}

	private static void close(Peer p) {
		// Leaves the tile alone; removePeer takes it out of the column.
		p.pc.dispose();
		if (p.view != null) p.view.release();
	}

	private void fail(String message) {
		post(() -> callback.onError(message));
	}

	private void post(Runnable r) {
		// ended is checked when the runnable runs, so work queued before hangup is skipped.
		main.post(() -> { if (!ended) r.run(); });
	}
}
