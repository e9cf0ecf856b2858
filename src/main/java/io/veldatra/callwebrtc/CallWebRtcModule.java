/*
 * Bridges uni-app JavaScript to the native one-to-one and group call dialogs. open and openGroup
 * first check camera and microphone permissions; when a request is raised, the options are parked
 * in pendingOpen or pendingGroupOpen and replayed from onRequestPermissionsResult. doOpen and
 * doOpenGroup then hang up any current dialog, may post a full-screen incoming-call notification,
 * and build a new dialog whose callback turns each dialog event into a JS global event. The
 * remaining JS methods reach the live dialog only through the dialogs' getInstance() and return
 * silently when none exists.
 */
package io.veldatra.callwebrtc;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * UniApp 原生模块：callWebRtc。
 *
 * 对 JS 暴露的方法全部跑在主线程。
 *
 * Dialog → JS 事件（通过 mUniSDKInstance.fireGlobalEventCallback('callWebRtcEvent', ...)）：
 *   - offer / answer / iceCandidate
 *   - connected / accepted / hangup / error
 * 群通话事件走 'groupCallRtcEvent'。
 */
public class CallWebRtcModule extends UniModule {

	/**
	 * Ties requestPermissions to its result; results carrying any other request code are ignored.
	 */
	private static final int REQ_PERMISSIONS = 2001;
	private boolean permissionsGranted = false;

	/** 向 JS 发事件 */
	private void emit(String type, JSONObject extra) {
		// Puts the type key into the caller's own object, so the payload passed in is changed.
		// With no SDK instance the event is dropped, and any failure is swallowed so dialog
		// callbacks never throw.
		try {
			if (extra == null) extra = new JSONObject();
			extra.put("type", type);
			if (mUniSDKInstance != null) {
				mUniSDKInstance.fireGlobalEventCallback("callWebRtcEvent", extra);
			}
		} catch (Exception ignore) { /* 吞 */ }
	}

	/**
	 * Returns the current one-to-one dialog, or null when none is open; the callers below treat
	 * null as nothing to do.
	 */
	private CallWebRtcDialog dialog() {
		return CallWebRtcDialog.getInstance();
	}

	// =============== 权限处理 ===============
	/**
	 * 检查麦克风/相机 权限；缺则触发弹系统框，返回 false（请求本身失败时返回 true）。
	 * 系统框弹一次后 Activity 会回调 onRequestPermissionsResult。
	 */
	private boolean ensurePermissions(Activity act, String opName, JSONObject options, UniJSCallback cb) {
		// Below API level M, permissions are granted at install time, so there is nothing to ask
		// for.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
		// Camera and microphone are both checked for every call, voice-only included, so a voice
		// call can still raise a camera prompt; the granted check afterwards decides whether a
		// camera denial matters.
		java.util.List<String> need = new java.util.ArrayList<>();
		if (act.checkSelfPermission(android.Manifest.permission.CAMERA)
			!= PackageManager.PERMISSION_GRANTED) {
			need.add(android.Manifest.permission.CAMERA);
		}
		if (act.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
			!= PackageManager.PERMISSION_GRANTED) {
			need.add(android.Manifest.permission.RECORD_AUDIO);
		}
		if (need.isEmpty()) return true;
		try {
			// Returning false tells the caller to park its options; the answer arrives later
			// through onRequestPermissionsResult.
			act.requestPermissions(need.toArray(new String[0]), REQ_PERMISSIONS);
			return false;
		} catch (Exception ignore) {
			// If the request cannot be raised at all, the caller opens the call straight away.
			return true;
		}
	}

	/**
	 * Resumes at most one pending open per result, and the 1:1 call takes precedence. A pending
	 * group open stays queued until a later result. A denied permission that the call needs drops
	 * it with an error event instead.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode != REQ_PERMISSIONS) return;
		Activity act = null;
		if (mUniSDKInstance != null) {
			Object c = mUniSDKInstance.getContext();
			if (c instanceof Activity) act = (Activity) c;
		}
		// Without an activity context, the pending options are left in place rather than cleared,
		// so a later result can still resume them.
		if (act == null) return;
		// 权限回调后 -> 若有待开启的 open() 请求则继续；所需权限被拒则报错
		if (pendingOpen != null) {
			JSONObject opt = pendingOpen;
			// Cleared before opening, so a repeated result cannot open the same call twice.
			pendingOpen = null;
			this.permissionsGranted = granted(permissions, grantResults, opt);
			if (permissionsGranted) doOpen(act, opt); else emit("error", err("permission denied"));
		} else if (pendingGroupOpen != null) {
			JSONObject opt = pendingGroupOpen;
			pendingGroupOpen = null;
			this.permissionsGranted = granted(permissions, grantResults, opt);
			if (permissionsGranted) doOpenGroup(act, opt); else emitGroup("error", err("permission denied"));
		}
	}

	/** 麦克风每种通话都要；相机只有视频通话要。被打断的请求（结果为空）算未授权。 */
	private static boolean granted(String[] permissions, int[] grantResults, JSONObject options) {
		// A missing or null video flag counts as video, matching the default used in doOpen and
		// doOpenGroup.
		boolean isVideo = options == null || !Boolean.FALSE.equals(options.getBoolean("video"));
		for (int i = 0; i < grantResults.length; i++) {
			// A denial fails the check unless it is the camera on a voice call. Example: on a
			// voice call, permissions [CAMERA, RECORD_AUDIO] with results [denied, granted] give
			// true, while the same results on a video call give false.
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED
				&& (isVideo || !android.Manifest.permission.CAMERA.equals(permissions[i]))) return false;
		}
		// The length check is what makes an empty result array false, since the loop alone would
		// pass it.
		return grantResults.length > 0;
	}

	/**
	 * 来电时的 full-screen intent 通知。
	 * 息屏 / 锁屏时由系统把 fullScreenIntent（CallRingActivity）显示到锁屏之上。
	 */
	private static final String FSI_CHANNEL = "incoming_call_fsi";
	/**
	 * A fixed id, so a second incoming call replaces the earlier notification, and
	 * cancelIncomingCallNotification removes it by the same id.
	 */
	private static final int FSI_NOTIF_ID = 9001;
	private void postIncomingCallNotification(Activity act, String name, boolean isVideo) {
		// Every failure, including a missing notification service, is logged or ignored, so
		// opening the call continues without the notification.
		try {
			android.app.NotificationManager nm =
				(android.app.NotificationManager) act.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
			if (nm == null) return;
			// Channels exist only from API level O. Creating a channel whose id already exists
			// does not reset an importance the user has changed, so IMPORTANCE_HIGH is applied
			// only the first time.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				android.app.NotificationChannel ch = new android.app.NotificationChannel(
					FSI_CHANNEL, "来电提醒", android.app.NotificationManager.IMPORTANCE_HIGH);
				ch.setDescription("来电时全屏提醒");
				ch.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
				// 通道本身不带声音、不振动
				ch.setSound(null, null);
				ch.enableVibration(false);
				nm.createNotificationChannel(ch);
			}
			// 点击 / 全屏意图 → CallRingActivity
			android.content.Intent tapIntent = new android.content.Intent(act, CallRingActivity.class);
			tapIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
				| android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// FLAG_UPDATE_CURRENT with the fixed request code 1001 reuses one PendingIntent across
			// calls, refreshing its contents, and FLAG_IMMUTABLE keeps whoever sends it from
			// altering it.
			int flags = android.app.PendingIntent.FLAG_UPDATE_CURRENT
				| android.app.PendingIntent.FLAG_IMMUTABLE;
			android.app.PendingIntent pendingIntent = android.app.PendingIntent.getActivity(
				act, 1001, tapIntent, flags);
			// An empty or missing name falls back to a generic caller label, so the text never
			// starts with a bare invite phrase.
			if (name == null || name.isEmpty()) name = "对方";
			android.app.Notification.Builder b;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				b = new android.app.Notification.Builder(act, FSI_CHANNEL);
			} else {
				// 旧系统没有通知通道
				b = new android.app.Notification.Builder(act);
			}
			// setOngoing keeps the user from swiping the notification away while it rings; the
			// dialog callbacks in doOpen and doOpenGroup cancel it when the call is accepted,
			// connected or hung up.
			android.app.Notification n = b
				.setSmallIcon(android.R.drawable.ic_menu_call)
				.setContentTitle("Incoming call")
				.setContentText(name + (isVideo ? " 邀请你视频通话" : " 邀请你语音通话"))
				.setCategory(android.app.Notification.CATEGORY_CALL)
				.setPriority(android.app.Notification.PRIORITY_HIGH)
				.setFullScreenIntent(pendingIntent, true)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.setOngoing(true)
				.build();
			nm.notify(FSI_NOTIF_ID, n);
			android.util.Log.i("CallRtc", "fsi notification posted");
		} catch (Throwable t) {
			android.util.Log.w("CallRtc", "fsi notify failed: " + t);
		}
	}

	/**
	 * Uses the SDK instance's context rather than an activity, so it also works from dialog
	 * callbacks; it does nothing when no context is available.
	 */
	private void cancelIncomingCallNotification() {
		try {
			android.content.Context ctx = null;
			if (mUniSDKInstance != null) {
				ctx = mUniSDKInstance.getContext();
			}
			if (ctx == null) return;
			android.app.NotificationManager nm =
				(android.app.NotificationManager) ctx.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
			if (nm != null) nm.cancel(FSI_NOTIF_ID);
		} catch (Throwable ignore) {}
	}

	/**
	 * Options of a one-to-one open that is waiting on the permission dialog. A second open before
	 * the result overwrites them, so only the latest request resumes.
	 */
	private JSONObject pendingOpen;
	/**
	 * The same for group calls, but resumed only when no one-to-one open is pending.
	 */
	private JSONObject pendingGroupOpen;

	// =============== JS API ===============

	/** 打开通话：{ incoming, name, avatar, video } */
	@UniJSMethod(uiThread = true)
	public void open(JSONObject options, UniJSCallback cb) {
		Activity act = null;
		if (mUniSDKInstance != null) {
			Object ctx = mUniSDKInstance.getContext();
			if (ctx instanceof Activity) act = (Activity) ctx;
		}
		// The dialogs need an activity, so a non-activity context ends here with an error event.
		if (act == null) {
			emit("error", err("no activity"));
			return;
		}
		// Results of open reach JS as callWebRtcEvent events rather than through cb.
		if (!ensurePermissions(act, null, options, cb)) {
			// 申请中；系统框弹完后 onRequestPermissionsResult 里再调 doOpen。
			pendingOpen = options;
			return;
		}
		doOpen(act, options);
	}

	/**
	 * Builds the {message} payload shared by error events on both channels.
	 */
	private JSONObject err(String m) {
		JSONObject o = new JSONObject(); o.put("message", m); return o;
	}

	/** 挂断旧通话，必要时把 App 拉到前台，点亮屏幕后创建并打开新的通话对话框 */
	private void doOpen(Activity act, JSONObject options) {
		try {
			// 若有旧对象先挂
			CallWebRtcDialog old = CallWebRtcDialog.getInstance();
			// Only one call dialog is kept at a time, so the old one is ended with reason replaced
			// before the new one is built.
			if (old != null) {
				try { old.hangup("replaced"); } catch (Exception ignore) {}
			}
			// 只有 App 不在前台（hasWindowFocus=false）时才主动拉起启动 Activity
			boolean appInForeground = true;
			// If the focus query fails, the app is assumed to be in the foreground and nothing is
			// launched.
			try { appInForeground = act.hasWindowFocus(); } catch (Exception ignore) {}
			if (!appInForeground) {
				try {
					android.content.Intent li = act.getPackageManager()
						.getLaunchIntentForPackage(act.getPackageName());
					if (li != null) {
						li.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
							| android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP
							| android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						act.startActivity(li);
					}
				} catch (Exception ignore) {}
			}

			// Defaults when keys are missing or options is null: outgoing, video, no name and no
			// avatar. Example: {video:false} gives incoming false and isVideo false.
			boolean incoming = options != null && Boolean.TRUE.equals(options.getBoolean("incoming"));
			String peerName = options != null ? options.getString("name") : null;
			String peerAvatar = options != null ? options.getString("avatar") : null;
			boolean isVideo = options == null || !Boolean.FALSE.equals(options.getBoolean("video"));

			// 点亮屏幕 + 在锁屏上方显示
			try {
				Window win = act.getWindow();
				if (win != null) {
					win.addFlags(
						WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					);
				}
			} catch (Exception ignore) {}

			// Only incoming calls post the notification; outgoing calls rely on the dialog alone.
			if (incoming) postIncomingCallNotification(act, peerName, isVideo);

			// Each dialog event becomes one callWebRtcEvent: offer and answer carry sdp,
			// iceCandidate carries candidate, sdpMid and sdpMLineIndex, and hangup carries reason.
			CallWebRtcDialog dlg = new CallWebRtcDialog(act, incoming, isVideo, peerName, peerAvatar, new CallWebRtcDialog.Callback() {
				@Override public void onOffer(String sdp) {
					JSONObject o = new JSONObject(); o.put("sdp", sdp); emit("offer", o);
				}
				@Override public void onAnswer(String sdp) {
					JSONObject o = new JSONObject(); o.put("sdp", sdp); emit("answer", o);
				}
				@Override public void onIceCandidate(String candidate, String sdpMid, int sdpMLineIndex) {
					JSONObject o = new JSONObject();
					o.put("candidate", candidate);
					o.put("sdpMid", sdpMid);
					o.put("sdpMLineIndex", sdpMLineIndex);
					emit("iceCandidate", o);
				}
				// connected, accepted and hangup clear the ringing notification, while errors
				// leave it in place.
				@Override public void onConnected() { cancelIncomingCallNotification(); emit("connected", null); }
				@Override public void onHangup(String reason) {
					cancelIncomingCallNotification();
					JSONObject o = new JSONObject(); o.put("reason", reason); emit("hangup", o);
				}
				@Override public void onAccepted() { cancelIncomingCallNotification(); emit("accepted", null); }
				@Override public void onError(String m) { emit("error", err(m)); }
			});
			dlg.open();
		} catch (Exception e) {
			// A null exception message yields the text "open failed: null".
			emit("error", err("open failed: " + e.getMessage()));
		}
	}

	/** 设置远端 SDP：{ type: 'offer'|'answer', sdp } */
	@UniJSMethod(uiThread = true)
	public void setRemoteSdp(JSONObject options) {
		// Calls that arrive with no open dialog are ignored without an event.
		CallWebRtcDialog dlg = dialog(); if (dlg == null) return;
		try {
			String type = options.getString("type");
			String sdp = options.getString("sdp");
			// A missing type or sdp is skipped without an error event, while a null options object
			// throws here and is reported as an error.
			if (type != null && sdp != null) dlg.setRemoteSdp(type, sdp);
		} catch (Exception e) { emit("error", err("setRemoteSdp: " + e.getMessage())); }
	}

	/** 添加 ICE 候选：{ candidate, sdpMid, sdpMLineIndex } */
	@UniJSMethod(uiThread = true)
	public void addIce(JSONObject options) {
		CallWebRtcDialog dlg = dialog(); if (dlg == null) return;
		try {
			// A missing sdpMLineIndex reads as 0 through getIntValue, and a missing candidate or
			// sdpMid is passed on as null.
			dlg.addIce(
				options.getString("candidate"),
				options.getString("sdpMid"),
				options.getIntValue("sdpMLineIndex"));
		} catch (Exception e) {
			emit("error", err("addIce: " + e.getMessage()));
		}
	}

	/** 手动触发 createOffer */
	@UniJSMethod(uiThread = true)
	public void createOffer() {
		CallWebRtcDialog dlg = dialog(); if (dlg == null) return;
		dlg.createOffer();
	}

	/** 主动挂断 */
	@UniJSMethod(uiThread = true)
	public void hangup() {
		CallWebRtcDialog dlg = dialog(); if (dlg == null) return;
		dlg.hangup("user");
	}

	/** 切换前/后摄 */
	@UniJSMethod(uiThread = true)
	public void toggleCamera() {
		CallWebRtcDialog dlg = dialog(); if (dlg == null) return;
		// A failed camera switch is ignored and sends no event.
		try { dlg.switchCamera(); } catch (Exception ignore) {}
	}

	/** 静音开关 */
	@UniJSMethod(uiThread = true)
	public void toggleMute() {
		CallWebRtcDialog dlg = dialog(); if (dlg == null) return;
		dlg.toggleMute();
	}

	/** 查询是否可用——始终回调 available: true */
	@UniJSMethod(uiThread = true)
	public void isAvailable(UniJSCallback cb) {
		// A null callback is tolerated; the answer is fixed and checks neither permissions nor
		// hardware.
		if (cb != null) {
			JSONObject r = new JSONObject();
			r.put("available", true);
			cb.invoke(r);
		}
	}

	// =============== 群聊方法 ===============

	/** 向 group event channel 发事件 */
	private void emitGroup(String type, JSONObject extra) {
		// Same as emit but on the group channel, so JS can keep its one-to-one and group listeners
		// apart.
		try {
			if (extra == null) extra = new JSONObject();
			extra.put("type", type);
			if (mUniSDKInstance != null) {
				mUniSDKInstance.fireGlobalEventCallback("groupCallRtcEvent", extra);
			}
		} catch (Exception ignore) {}
	}

	/** 开启群通话：{ name, video, incoming } */
	@UniJSMethod(uiThread = true)
	public void openGroup(JSONObject options) {
		Activity act = null;
		if (mUniSDKInstance != null) {
			Object c = mUniSDKInstance.getContext();
			if (c instanceof Activity) act = (Activity) c;
		}
		if (act == null) { emitGroup("error", err("no activity")); return; }
		// No callback is passed; the outcome reaches JS only as groupCallRtcEvent events.
		if (!ensurePermissions(act, null, options, null)) {
			pendingGroupOpen = options; return;
		}
		doOpenGroup(act, options);
	}

	private void doOpenGroup(Activity act, JSONObject options) {
		try {
			GroupCallDialog old = GroupCallDialog.getInstance();
			// Replaces any running group call; a running one-to-one dialog is not touched here.
			if (old != null) try { old.hangup("replaced"); } catch (Exception ignore) {}
			boolean isVideo = options == null || !Boolean.FALSE.equals(options.getBoolean("video"));
			// The name option serves both as the local name given to the dialog and as the name
			// shown in the incoming-call notification.
			String myName = options != null ? options.getString("name") : null;
			boolean incoming = options != null && Boolean.TRUE.equals(options.getBoolean("incoming"));
			// Unlike doOpen, the app is not brought to the foreground first; only the window flags
			// are set.
			try {
				Window win = act.getWindow();
				if (win != null) {
					win.addFlags(
						WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					);
				}
			} catch (Exception ignore) {}
			if (incoming) postIncomingCallNotification(act, myName, isVideo);
			// Group events add peerId, so JS can route each offer, answer and ICE candidate to the
			// matching peer connection.
			GroupCallDialog dlg = new GroupCallDialog(act, isVideo, myName, new GroupCallDialog.GroupCallback() {
				@Override public void onOffer(String peerId, String sdp) {
					JSONObject o = new JSONObject(); o.put("peerId", peerId); o.put("sdp", sdp);
					emitGroup("offer", o);
				}
				@Override public void onAnswer(String peerId, String sdp) {
					JSONObject o = new JSONObject(); o.put("peerId", peerId); o.put("sdp", sdp);
					emitGroup("answer", o);
				}
				@Override public void onIceCandidate(String peerId, String c, String m, int idx) {
					JSONObject o = new JSONObject();
					o.put("peerId", peerId); o.put("candidate", c);
					o.put("sdpMid", m); o.put("sdpMLineIndex", idx);
					emitGroup("iceCandidate", o);
				}
				// peerConnected leaves the notification in place; only accepted and hangup cancel
				// it.
				@Override public void onPeerConnected(String peerId) {
					JSONObject o = new JSONObject(); o.put("peerId", peerId);
					emitGroup("peerConnected", o);
				}
				@Override public void onHangup(String reason) {
					cancelIncomingCallNotification();
					JSONObject o = new JSONObject(); o.put("reason", reason);
					emitGroup("hangup", o);
				}
				@Override public void onAccepted() {
					cancelIncomingCallNotification();
					emitGroup("accepted", null);
				}
				@Override public void onError(String m) { emitGroup("error", err(m)); }
			});
			dlg.open();
			if (!incoming) dlg.skipIncomingUi(); // 非来电直接跳过来电界面
		} catch (Exception e) {
			emitGroup("error", err("openGroup failed: " + e.getMessage()));
		}
	}

	/** 加成员到本地 UI */
	@UniJSMethod(uiThread = true)
	public void groupAddPeer(JSONObject options) {
		// The group signalling methods read peerId and the other keys directly from options and
		// only act once openGroup has created a dialog; with none they return silently.
		GroupCallDialog dlg = GroupCallDialog.getInstance(); if (dlg == null) return;
		dlg.addPeer(options.getString("peerId"), options.getString("name"));
	}

	/** 主动对单个成员 createOffer */
	@UniJSMethod(uiThread = true)
	public void groupOfferTo(JSONObject options) {
		GroupCallDialog dlg = GroupCallDialog.getInstance(); if (dlg == null) return;
		dlg.offerTo(options.getString("peerId"));
	}

	/** 接收某成员的 offer/answer */
	@UniJSMethod(uiThread = true)
	public void groupSetRemoteSdp(JSONObject options) {
		GroupCallDialog dlg = GroupCallDialog.getInstance(); if (dlg == null) return;
		try {
			dlg.setRemoteSdp(
				options.getString("peerId"),
				options.getString("type"),
				options.getString("sdp"));
		} catch (Exception e) { emitGroup("error", err("groupSetRemoteSdp: " + e.getMessage())); }
	}

	/** 某成员的 ICE candidate */
	@UniJSMethod(uiThread = true)
	public void groupAddIce(JSONObject options) {
		GroupCallDialog dlg = GroupCallDialog.getInstance(); if (dlg == null) return;
		// ICE failures are swallowed without a group error event, unlike groupSetRemoteSdp above.
		try {
			dlg.addIce(
				options.getString("peerId"),
				options.getString("candidate"),
				options.getString("sdpMid"),
				options.getIntValue("sdpMLineIndex"));
		} catch (Exception ignore) {}
	}

	/**
	 * Only peerId is read from options.
	 */
	@UniJSMethod(uiThread = true)
	public void groupRemovePeer(JSONObject options) {
		GroupCallDialog dlg = GroupCallDialog.getInstance(); if (dlg == null) return;
		dlg.removePeer(options.getString("peerId"));
	}

	@UniJSMethod(uiThread = true)
	public void groupHangup() {
		GroupCallDialog dlg = GroupCallDialog.getInstance();
		// With no dialog there is nothing to end, and no event is sent.
		if (dlg != null) dlg.hangup("user");
	}
}
