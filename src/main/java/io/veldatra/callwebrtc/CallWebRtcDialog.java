/*
 * Runs a full-screen one-to-one call: the dialog builds its views in code and drives one
 * PeerConnection through the inner Media helper, which owns the factory, the microphone track and,
 * for video calls, the camera capturer and local preview. open must run first. It registers the
 * static instance, creates Media and the connection, builds the layout and shows the dialog. Until
 * then, createOffer, setRemoteSdp and addIce return early because pc is null. WebRTC callbacks are
 * handed to the main looper through post, which drops them once ended is set, so hangup is the one
 * teardown path. Media, PeerObserver and SdpAdapter are package-visible so GroupCallDialog can
 * reuse them.
 */
package io.veldatra.callwebrtc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.webrtc.AudioTrack;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.function.Consumer;

/**
 * 1:1 通话全屏对话框：视图全部在代码里构建，一条 PeerConnection。
 * 所有 Callback 都在主线程回到 CallWebRtcModule。
 */
public class CallWebRtcDialog extends Dialog {

	/**
	 * Offer, answer, ICE, connected and error reports come through post, so none arrive after
	 * hangup; onAccepted comes from the accept button and onHangup straight from hangup.
	 */
	public interface Callback {
		void onOffer(String sdp);
		void onAnswer(String sdp);
		void onIceCandidate(String candidate, String sdpMid, int sdpMLineIndex);
		void onConnected();
		void onHangup(String reason);
		void onAccepted();
		void onError(String message);
	}

	/**
	 * Set by open and cleared by hangup only while it still points to this dialog, so a newer
	 * dialog opened before an older one hangs up stays registered.
	 */
	private static CallWebRtcDialog instance;

	/** 当前通话的对话框；没有通话时为 null */
	public static CallWebRtcDialog getInstance() {
		return instance;
	}

	private final Activity activity;
	private final boolean incoming;
	private final boolean isVideo;
	private final String peerName;
	private final String peerAvatar;
	private final Callback callback;
	/**
	 * Observer and SDP callbacks are reposted here so that view updates and Callback calls run on
	 * the main thread.
	 */
	private final Handler main = new Handler(Looper.getMainLooper());

	private Media media;
	private PeerConnection pc;
	private SurfaceViewRenderer remoteView;
	private LinearLayout incomingBar;
	private LinearLayout callBar;
	private TextView status;
	private Button muteButton;
	/**
	 * Becomes true once in hangup. Every later hangup returns at once, and post checks it to drop
	 * queued callbacks.
	 */
	private boolean ended;

	public CallWebRtcDialog(Activity activity, boolean incoming, boolean isVideo, String peerName, String peerAvatar, Callback callback) {
		super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		this.activity = activity;
		this.incoming = incoming;
		this.isVideo = isVideo;
		// A null or empty name falls back to a fixed default label.
		this.peerName = peerName == null || peerName.isEmpty() ? "对方" : peerName;
		this.peerAvatar = peerAvatar;
		this.callback = callback;
		// The back key cannot close the dialog, so it does not close without the teardown in
		// hangup.
		setCancelable(false);
	}

	/** 显示对话框并建立 PeerConnection（麦克风轨，视频通话再加摄像头轨） */
	public void open() {
		// Registered first, so getInstance already returns this dialog while the views are still
		// being built.
		instance = this;
		// Media must exist before the layout, because renderer, localView, dp, text and button all
		// come from it. For video calls its constructor already starts the camera.
		media = new Media(activity, isVideo);
		// CONNECTED updates the status and reports onConnected, and FAILED hangs up with reason
		// "failed". Other states are ignored.
		pc = media.connect(new Media.PeerObserver() {
			@Override public void onIceCandidate(IceCandidate c) {
				post(() -> callback.onIceCandidate(c.sdp, c.sdpMid, c.sdpMLineIndex));
			}
			@Override public void onConnectionChange(PeerConnection.PeerConnectionState state) {
				if (state == PeerConnection.PeerConnectionState.CONNECTED) {
					post(() -> { status.setText("通话中"); callback.onConnected(); });
				} else if (state == PeerConnection.PeerConnectionState.FAILED) {
					post(() -> hangup("failed"));
				}
			}
			@Override public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
				MediaStreamTrack track = receiver.track();
				// Runs on the observer's thread without post. In voice calls remoteView is null,
				// so remote video is never drawn.
				if (track instanceof VideoTrack && remoteView != null) ((VideoTrack) track).addSink(remoteView);
			}
		});

		FrameLayout root = new FrameLayout(activity);
		root.setBackgroundColor(Color.BLACK);
		if (isVideo) {
			// The unmirrored remote renderer fills the root. The local preview is added after it,
			// so it draws on top as a 120x160 dp box in the top-end corner. At a density of 2.0
			// that box is 240x320 px.
			remoteView = media.renderer(false);
			root.addView(remoteView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// localView stays null when Media found no camera; the call then has no preview.
			if (media.localView != null) {
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(media.dp(120), media.dp(160), Gravity.TOP | Gravity.END);
				lp.setMargins(0, media.dp(24), media.dp(16), 0);
				root.addView(media.localView, lp);
			}
		}

		LinearLayout info = new LinearLayout(activity);
		info.setOrientation(LinearLayout.VERTICAL);
		info.setGravity(Gravity.CENTER_HORIZONTAL);
		ImageView avatar = new ImageView(activity);
		avatar.setBackgroundColor(Color.DKGRAY);
		info.addView(avatar, new LinearLayout.LayoutParams(media.dp(96), media.dp(96)));
		TextView name = media.text(peerName, 22);
		info.addView(name);
		// Incoming calls show an invitation that names the call type; outgoing calls show a
		// calling text until CONNECTED or accept replaces it.
		status = media.text(incoming ? (isVideo ? "邀请你视频通话" : "邀请你语音通话") : "正在呼叫…", 15);
		info.addView(status);
		FrameLayout.LayoutParams infoLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
		infoLp.topMargin = media.dp(80);
		root.addView(info, infoLp);
		// Loading starts after the avatar view is in the layout; until a bitmap arrives the view
		// shows only its dark gray background.
		loadAvatar(avatar);

		// Both bars use the same bottom layout params and overlap; visibility alone decides which
		// one shows.
		incomingBar = media.bar();
		incomingBar.addView(media.button("拒绝", Media.RED, v -> hangup("declined")));
		incomingBar.addView(media.button("接听", Media.GREEN, v -> accept()));
		root.addView(incomingBar, media.bottom());

		callBar = media.bar();
		muteButton = media.button("静音", Media.GRAY, v -> toggleMute());
		callBar.addView(muteButton);
		callBar.addView(media.button("挂断", Media.RED, v -> hangup("user")));
		if (isVideo) callBar.addView(media.button("切换摄像头", Media.GRAY, v -> switchCamera()));
		root.addView(callBar, media.bottom());

		// Incoming calls start on the decline/accept bar, and outgoing calls go straight to the
		// mute/hang-up bar.
		incomingBar.setVisibility(incoming ? View.VISIBLE : View.GONE);
		callBar.setVisibility(incoming ? View.GONE : View.VISIBLE);
		setContentView(root);
		show();
	}

	/**
	 * Accepting only swaps the bars and reports. The answer SDP is produced later, when the remote
	 * offer reaches setRemoteSdp.
	 */
	private void accept() {
		incomingBar.setVisibility(View.GONE);
		callBar.setVisibility(View.VISIBLE);
		status.setText("连接中…");
		callback.onAccepted();
	}

	/** 头像 URL 在后台线程加载，主线程显示 */
	private void loadAvatar(final ImageView view) {
		// Only values starting with "http" are fetched, which includes https; anything else leaves
		// the placeholder.
		if (peerAvatar == null || !peerAvatar.startsWith("http")) return;
		// The download runs on its own thread because Android forbids network I/O on the main
		// thread; connect and read each time out after 10 s.
		new Thread(() -> {
			HttpURLConnection c = null;
			try {
				c = (HttpURLConnection) new URL(peerAvatar).openConnection();
				c.setConnectTimeout(10000);
				c.setReadTimeout(10000);
				try (InputStream in = c.getInputStream()) {
					final Bitmap b = BitmapFactory.decodeStream(in);
					// decodeStream returns null for data it cannot decode, and then nothing is
					// posted; the bitmap is set on the main thread because views belong to it.
					if (b != null) main.post(() -> view.setImageBitmap(b));
				}
			} catch (Exception e) {
				// Any failure is only logged; the call itself is unaffected.
				android.util.Log.w("CallRtc", "avatar load failed: " + e);
			} finally {
				if (c != null) c.disconnect();
			}
		}, "call-avatar").start();
	}

	/** 本地 offer：setLocalDescription 后经 onOffer 发出 */
	public void createOffer() {
		// pc is null before open and after hangup, so the call is then ignored.
		if (pc == null) return;
		// Media.local creates the offer, sets it as the local description and only then passes the
		// SDP on, so onOffer never carries an SDP the connection has not applied.
		media.local(pc, true, sdp -> post(() -> callback.onOffer(sdp)), this::fail);
	}

	/** 远端 offer 会自动应答（onAnswer）；远端 answer 只设置 */
	public void setRemoteSdp(String type, String sdp) {
		if (pc == null) return;
		// type is the canonical SDP type string such as "offer" or "answer". Only an offer
		// triggers an answer; failures from either step go to onError.
		media.remote(pc, type, sdp, answer -> post(() -> callback.onAnswer(answer)), this::fail);
	}

	public void addIce(String candidate, String sdpMid, int sdpMLineIndex) {
		if (pc == null) return;
		// The IceCandidate constructor takes sdpMid and index before the candidate line, the
		// reverse of this method's parameter order.
		pc.addIceCandidate(new IceCandidate(sdpMid, sdpMLineIndex, candidate));
	}

	public void switchCamera() {
		if (media != null) media.switchCamera();
	}

	public void toggleMute() {
		if (media != null) media.toggleMute(muteButton);
	}

	/** 关闭连接、停止采集、关闭对话框；onHangup 只回调一次 */
	public void hangup(String reason) {
		// Makes hangup idempotent, so the FAILED state, the buttons and the module can all call
		// it.
		if (ended) return;
		ended = true;
		if (instance == this) instance = null;
		// The connection and the remote renderer are released before Media disposes the factory
		// and the EGL base they were built from.
		if (pc != null) pc.dispose();
		pc = null;
		if (remoteView != null) remoteView.release();
		if (media != null) media.release();
		// Any exception from dismiss is swallowed so the hangup is still reported.
		try { dismiss(); } catch (Exception ignore) {}
		// Called directly rather than through post, since ended is already true and post would
		// drop it.
		callback.onHangup(reason);
	}

	private void fail(String message) {
		post(() -> callback.onError(message));
	}

	/** 回到主线程；挂断后不再回调 */
	private void post(Runnable r) {
		// ended is checked when the runnable runs, not when it is queued, so work queued before
		// hangup but run after it is skipped.
		main.post(() -> { if (!ended) r.run(); });
	}

	/**
	 * 本地媒体与界面零件，1:1 和群通话共用：一个 PeerConnectionFactory、麦克风轨、
	 * 视频通话时的摄像头轨与本地预览。
	 */
	static final class Media {
		static final int RED = 0xFFD32F2F;
		static final int GREEN = 0xFF388E3C;
		static final int GRAY = 0xFF616161;

		private final Context context;
		private final Handler main = new Handler(Looper.getMainLooper());
		/**
		 * One EGL base is shared by the codec factories, the capture texture helper and every
		 * renderer; release frees it last.
		 */
		private final EglBase egl = EglBase.create();
		private final PeerConnectionFactory factory;
		private final AudioTrack audio;
		private VideoTrack video;
		private CameraVideoCapturer capturer;
		private SurfaceTextureHelper textureHelper;
		private boolean muted;
		SurfaceViewRenderer localView;

		Media(Context context, boolean isVideo) {
			this.context = context;
			// Initialization runs on every Media construction, with the application context.
			PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
				.builder(context.getApplicationContext()).createInitializationOptions());
			// The two true flags of the encoder factory enable the Intel VP8 encoder and H.264
			// High Profile.
			factory = PeerConnectionFactory.builder()
				.setVideoEncoderFactory(new DefaultVideoEncoderFactory(egl.getEglBaseContext(), true, true))
				.setVideoDecoderFactory(new DefaultVideoDecoderFactory(egl.getEglBaseContext()))
				.createPeerConnectionFactory();
			// The microphone track is always created; voice calls return right after it.
			audio = factory.createAudioTrack("audio0", factory.createAudioSource(new MediaConstraints()));
			if (!isVideo) return;
			Camera2Enumerator cameras = new Camera2Enumerator(context);
			String camera = null;
			// The first device is taken, then any front-facing device overwrites it, so the last
			// front-facing name wins. For example, with devices "0" (back) and "1" (front), camera
			// ends as "1".
			for (String name : cameras.getDeviceNames()) {
				if (camera == null || cameras.isFrontFacing(name)) camera = name;
			}
			// With no camera, video, capturer and localView stay null and the call carries audio
			// only.
			if (camera == null) return;
			capturer = cameras.createCapturer(camera, null);
			textureHelper = SurfaceTextureHelper.create("capture", egl.getEglBaseContext());
			VideoSource source = factory.createVideoSource(false);
			capturer.initialize(textureHelper, context.getApplicationContext(), source.getCapturerObserver());
			// Capture is requested at 1280x720 and 30 frames per second; false above marks the
			// source as not a screencast.
			capturer.startCapture(1280, 720, 30);
			video = factory.createVideoTrack("video0", source);
			// The preview is mirrored only for a front camera; switchCamera updates the mirror
			// when the camera changes.
			localView = renderer(cameras.isFrontFacing(camera));
			video.addSink(localView);
		}

		/** 一条带本地音视频轨的 PeerConnection */
		PeerConnection connect(PeerConnection.Observer observer) {
			// No ICE servers are configured, so no STUN or TURN server is contacted when gathering
			// candidates.
			PeerConnection pc = factory.createPeerConnection(new PeerConnection.RTCConfiguration(new ArrayList<>()), observer);
			// Every connection gets the same audio and video track objects under stream id
			// "local"; this is how a group call shares one microphone and camera.
			pc.addTrack(audio, Collections.singletonList("local"));
			if (video != null) pc.addTrack(video, Collections.singletonList("local"));
			return pc;
		}

		SurfaceViewRenderer renderer(boolean mirror) {
			SurfaceViewRenderer r = new SurfaceViewRenderer(context);
			// Each renderer uses the shared EGL context; no renderer events are observed.
			r.init(egl.getEglBaseContext(), null);
			r.setMirror(mirror);
			return r;
		}

		/** 建 offer（或 answer）并设为本地描述，SDP 交给 done；失败交给 fail */
		void local(PeerConnection pc, boolean offer, Consumer<String> done, Consumer<String> fail) {
			// Creation and setting are chained, so done runs only after setLocalDescription
			// succeeds. Error texts name the failing step, e.g. "createAnswer: " plus the library
			// message.
			SdpObserver created = new SdpAdapter() {
				@Override public void onCreateSuccess(SessionDescription d) {
					pc.setLocalDescription(new SdpAdapter() {
						@Override public void onSetSuccess() { done.accept(d.description); }
						@Override public void onSetFailure(String e) { fail.accept("setLocalDescription: " + e); }
					}, d);
				}
				@Override public void onCreateFailure(String e) {
					fail.accept((offer ? "createOffer: " : "createAnswer: ") + e);
				}
			};
			if (offer) pc.createOffer(created, new MediaConstraints());
			else pc.createAnswer(created, new MediaConstraints());
		}

		/** 设远端描述；是 offer 时再建 answer 交给 answered */
		void remote(PeerConnection pc, String type, String sdp, Consumer<String> answered, Consumer<String> fail) {
			SessionDescription.Type t = SessionDescription.Type.fromCanonicalForm(type);
			pc.setRemoteDescription(new SdpAdapter() {
				@Override public void onSetSuccess() {
					// For an offer the answer is created and set locally, then passed to answered.
					// For an answer, success ends here.
					if (t == SessionDescription.Type.OFFER) local(pc, false, answered, fail);
				}
				@Override public void onSetFailure(String e) { fail.accept("setRemoteDescription: " + e); }
			}, new SessionDescription(t, sdp));
		}

		void switchCamera() {
			if (capturer == null) return;
			capturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
				@Override public void onCameraSwitchDone(boolean isFront) {
					// The switch result arrives off the main thread, so the mirror update is
					// posted; only a front camera is mirrored.
					main.post(() -> { if (localView != null) localView.setMirror(isFront); });
				}
				@Override public void onCameraSwitchError(String e) {
					android.util.Log.w("CallRtc", "switch camera failed: " + e);
				}
			});
		}

		/** 麦克风轨开关，按钮随之显示 */
		void toggleMute(Button button) {
			// muted starts false. The track stays on the connection but is disabled, and the
			// button then shows the action a tap would do next.
			muted = !muted;
			audio.setEnabled(!muted);
			button.setText(muted ? "取消静音" : "静音");
		}

		/**
		 * This can run only once per Media, since the audio track, factory and EGL base are
		 * disposed unconditionally; hangup guards that through ended. Capture stops before the
		 * capturer and texture helper are disposed, and the factory and EGL base go last.
		 */
		void release() {
			if (capturer != null) {
				try { capturer.stopCapture(); } catch (InterruptedException ignore) {}
				capturer.dispose();
				capturer = null;
			}
			if (textureHelper != null) textureHelper.dispose();
			if (localView != null) localView.release();
			if (video != null) video.dispose();
			audio.dispose();
			factory.dispose();
			egl.release();
		}

		int dp(int v) {
			// Converts dp to pixels with rounding. For example, dp(56) at density 2.75 gives 154.
			return Math.round(v * context.getResources().getDisplayMetrics().density);
		}

		TextView text(String s, int sp) {
			TextView t = new TextView(context);
			t.setText(s);
			t.setTextColor(Color.WHITE);
			t.setTextSize(sp);
			t.setGravity(Gravity.CENTER);
			return t;
		}

		Button button(String label, int color, View.OnClickListener onClick) {
			Button b = new Button(context);
			b.setText(label);
			b.setTextColor(Color.WHITE);
			b.setBackgroundColor(color);
			b.setOnClickListener(onClick);
			// Zero width with weight 1 makes buttons share the bar width equally; each is 56 dp
			// tall with 12 dp side margins.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(56), 1f);
			lp.setMargins(dp(12), 0, dp(12), 0);
			b.setLayoutParams(lp);
			return b;
		}

		LinearLayout bar() {
			LinearLayout bar = new LinearLayout(context);
			bar.setOrientation(LinearLayout.HORIZONTAL);
			bar.setGravity(Gravity.CENTER);
			return bar;
		}

		FrameLayout.LayoutParams bottom() {
			// Each call returns new params, since one LayoutParams object is given to each bar;
			// bars sit 48 dp above the bottom edge.
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
			lp.bottomMargin = dp(48);
			return lp;
		}

		/** 只关心候选、连接状态和远端轨的 PeerConnection.Observer */
		abstract static class PeerObserver implements PeerConnection.Observer {
			@Override public void onSignalingChange(PeerConnection.SignalingState s) { }
			@Override public void onIceConnectionChange(PeerConnection.IceConnectionState s) { }
			@Override public void onIceConnectionReceivingChange(boolean receiving) { }
			@Override public void onIceGatheringChange(PeerConnection.IceGatheringState s) { }
			@Override public void onIceCandidatesRemoved(IceCandidate[] candidates) { }
			@Override public void onAddStream(MediaStream stream) { }
			@Override public void onRemoveStream(MediaStream stream) { }
			@Override public void onDataChannel(DataChannel channel) { }
			@Override public void onRenegotiationNeeded() { }
		}

		/**
		 * Every method is a no-op, so callers override only the success or failure steps they
		 * need.
		 */
		abstract static class SdpAdapter implements SdpObserver {
			@Override public void onCreateSuccess(SessionDescription sdp) { }
			@Override public void onSetSuccess() { }
			@Override public void onCreateFailure(String error) { }
			@Override public void onSetFailure(String error) { }
		}
	}
}
