/*
 * Runs as a foreground service whose background thread polls the server about every eight seconds
 * with a stored cookie and base URL. It turns new direct messages, notifications, group mentions
 * and pending calls into system notifications and a launcher badge. onStartCommand copies settings
 * from Intent extras into one preferences file and starts a single worker thread. pollOnce rereads
 * those preferences on every pass, so new extras take effect on the next poll. Three server
 * cursors and the badge total persist in the same file, and the first successful poll only records
 * baselines. The service stops itself when it is disabled, or when the server answers 401 or 302.
 */
package io.veldatra.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.aiguo.veldatra.R;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 前台轮询服务：约 8 秒调一次 /Message/AppPushPoll，
 * 把新消息写进通知栏——用户不用打开网页就能看。
 * 配置(cookie/base)经 Intent extras 写入，登录失效时自动停服。
 */
public class PushPollService extends Service {

    /**
     * Preferences file holding the config, the enabled flag, the three cursors, the badge count,
     * the keep-alive flags and the notified call ids.
     */
    private static final String PREFS = "ime_push";
    private static final String CH_SERVICE = "push_service";
    /**
     * ensureMessageChannel deletes two older message channel ids before creating this one.
     */
    private static final String CH_MESSAGE = "message_v3"; // 需要声音+震动
    private static final String CH_MOMENT = "moment_v3";   // 动态通知渠道（同样需要声音+震动）
    /**
     * Id of the ongoing foreground notification, separate from the summary id 5001 and the call id
     * 9201.
     */
    private static final int FOREGROUND_ID = 3001;
    /**
     * Pause after each poll, so the real period is this plus the request time, which can add up to
     * the two 10-second timeouts.
     */
    private static final long INTERVAL_MS = 8000L;
    private static final int NOTIF_BASE = 5000;

    /**
     * Volatile because onDestroy clears it on the main thread while loop reads it on the worker
     * thread; it also stops a second worker from being started.
     */
    private volatile boolean running = false;
    private Thread worker;
    private static int sNotifyId = 4001;

    @Override
    public void onCreate() {
        super.onCreate();
        createChannels();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        android.util.Log.i("PushPoll", "onStartCommand");
        // 用户在设置里关闭开关 → 干净停服
        if (intent != null && intent.getBooleanExtra("stop", false)) {
            // With enabled=false stored, a running or later worker calls stopSelf on its next
            // pass, so the stop holds even if the service is started again without new config.
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean("enabled", false).apply();
            android.util.Log.i("PushPoll", "disabled by JS, stopping");
            stopSelf();
            return START_NOT_STICKY;
        }
        // 清空徽标并撤掉汇总通知
        if (intent != null && intent.getBooleanExtra("clear_badge", false)) {
            // Zeroing also persists badgeCount=0, so the next fresh entries count up from zero
            // instead of from the old total.
            setBadgeCount(0);
            try {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // 5001 is the fixed id that notifySummary posts under.
                nm.cancel(5001);
            } catch (Throwable ignored) {}
            android.util.Log.i("PushPoll", "badge cleared by JS");
        }
        // Both extras must be present; a cookie without a base is ignored and the stored config
        // stays.
        if (intent != null && intent.getStringExtra("cookie") != null && intent.getStringExtra("base") != null) {
            getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                    .putString("cookie", intent.getStringExtra("cookie"))
                    .putString("base", intent.getStringExtra("base"))
                    .putBoolean("enabled", true)
                    .apply();
            android.util.Log.i("PushPoll", "config updated from extras");
        }
        // Reached on every non-stop start, including the START_STICKY restart with a null intent,
        // so the service is in the foreground before any polling.
        startForeground(FOREGROUND_ID, buildSilentNotification());
        // running is cleared only in onDestroy, so repeated starts within one service instance
        // reuse the existing worker.
        if (!running) {
            running = true;
            worker = new Thread(new Runnable() { public void run() { loop(); } }, "push-poll");
            worker.start();
            // The guide is considered only when a worker starts, and the stored cooldown flags
            // limit it further.
            maybeRequestKeepAlive();
        }
        return START_STICKY; // 被系统杀了会自动重启
    }

    @Override
    public void onDestroy() {
        // Ends loop after its current sleep; the thread is not interrupted, so a poll already in
        // flight finishes first.
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    /** 荣耀/华为杀后台激进：弹保活引导——先拉起厂商自启管理页，拉不起来再走系统白名单弹窗，
     *  仍失败则打开应用详情页。 */
    private void maybeRequestKeepAlive() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
            android.os.PowerManager pm = (android.os.PowerManager) getSystemService(POWER_SERVICE);
            String pkg = getPackageName();
            SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
            // Manufacturer matching is a lowercase substring test; a null manufacturer counts as
            // neither of the two names.
            String mfr = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
            boolean isHonor = mfr.contains("honor");
            boolean isHuawei = mfr.contains("huawei");
            boolean ignoring = pm != null && pm.isIgnoringBatteryOptimizations(pkg);
            // Devices matching the two names go on even when already exempt from battery
            // optimisation; other devices stop here once exempt.
            if (!isHonor && !isHuawei && ignoring) return; // 非荣耀/华为且已白名单，不弹
            long last = sp.getLong("keepalive_tip_ts", 0L);
            // The cooldown is 72*60*60*1000 = 259,200,000 ms; with last=0 the first check always
            // passes. Other devices check only the shown flag, so they see the guide once at most.
            if (isHonor) {
                // 荣耀：72 小时冷却
                if (System.currentTimeMillis() - last < 72 * 60 * 60 * 1000L) return;
            } else {
                // 其他机型：只弹一次
                if (sp.getBoolean("keepalive_tip_shown", false)) return;
            }
            // The timestamp and flag are stored before any page is opened, so a failure below
            // still counts as shown and is not retried on each start.
            sp.edit().putLong("keepalive_tip_ts", System.currentTimeMillis())
                    .putBoolean("keepalive_tip_shown", true).apply();
            boolean opened = false;
            // Both startup manager pages are tried on either of the two manufacturers; false means
            // startActivity threw, for example because the component does not exist.
            if (isHonor || isHuawei) {
                opened = tryOpenActivity("com.hihonor.systemmanager",
                        "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
                if (!opened) {
                    opened = tryOpenActivity("com.huawei.systemmanager",
                            "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
                }
            }
            // 厂商页打不开 → 系统电池优化白名单弹窗
            if (!opened) {
                try {
                    // If this request throws, opened stays false and the app details page is tried
                    // next.
                    Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    i.setData(Uri.parse("package:" + pkg));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    opened = true;
                } catch (Throwable ignored) {}
            }
            if (!opened) {
                // Last fallback; an exception here reaches the outer catch and is only logged.
                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.setData(Uri.parse("package:" + pkg));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
            android.util.Log.i("PushPoll", "keepalive guide shown (honor=" + isHonor + ", huawei=" + isHuawei + ", opened=" + opened + ")");
        } catch (Throwable t) {
            android.util.Log.w("PushPoll", "keepalive guide failed: " + t);
        }
    }

    /** 按包名/类名拉起指定 Activity，成功返回 true。 */
    private boolean tryOpenActivity(String pkg, String cls) {
        // NEW_TASK is required because a Service has no task of its own. true only means
        // startActivity did not throw.
        try {
            Intent i = new Intent();
            i.setClassName(pkg, cls);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void loop() {
        // Each pass sleeps INTERVAL_MS even after a failure. A poll exception is swallowed so one
        // bad response never ends polling, while an interrupt ends the loop.
        while (running) {
            try { pollOnce(); } catch (Throwable ignored) {}
            try { Thread.sleep(INTERVAL_MS); } catch (InterruptedException e) { break; }
        }
    }

    /**
     * Makes one request on the worker thread. It checks enabled and config, then asks for entries
     * after the stored cursors. On the first run it records baselines; otherwise it counts fresh
     * entries, updates the badge and summary, and writes the cursors last. An exception before
     * those writes leaves the cursors unchanged, so the same range is requested again next time.
     */
    private void pollOnce() {
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        // stopSelf is called from the worker thread; the loop keeps going until onDestroy clears
        // running.
        if (!sp.getBoolean("enabled", false)) {
            // 用户关闭了通知 → 干净停服务
            stopSelf();
            return;
        }
        String cookie = sp.getString("cookie", "");
        String base = sp.getString("base", "");
        if (cookie == null || cookie.length() == 0 || base == null || base.length() == 0) {
            return; // 未登录，无 cookie 可轮询，等下次
        }
        // -1 means no baseline yet, and such a cursor is sent as 0. Example: a stored lastId of 57
        // and lastGroupId of -1 give after=57&afterGroup=0.
        int lastId = sp.getInt("lastId", -1);
        boolean firstRun = lastId < 0;
        int lastGroupId = sp.getInt("lastGroupId", -1);
        boolean firstGroupRun = lastGroupId < 0;
        HttpURLConnection c = null;
        try {
            URL url = new URL(base + "/Message/AppPushPoll?after=" + (firstRun ? 0 : lastId)
                    + "&afterGroup=" + (firstGroupRun ? 0 : lastGroupId) + "&take=20");
            c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            c.setRequestProperty("Cookie", cookie);
            // A redirect to the login page is not followed, so its 302 is seen here.
            c.setInstanceFollowRedirects(false);
            int code = c.getResponseCode();
            // 401 or 302 is taken as an expired login. stopSelf ends the service but leaves
            // enabled and the cookie stored, so a later start polls with the same cookie.
            if (code == 401 || code == 302) {
                // 登录失效 → 停服
                stopSelf();
                return;
            }
            // Other statuses are skipped without logging and retried on the next pass.
            if (code != 200) return;
            // 屏幕关闭时累计成功轮询次数，满 40 次记为保活有效
            try {
                android.os.PowerManager pmm = (android.os.PowerManager) getSystemService(POWER_SERVICE);
                // Counts successful polls while the screen is off. keepalive_proven is set once
                // the count reaches 40, roughly 40*8 = 320 s of polling. The counter is not reset
                // anywhere in this class.
                if (pmm != null && !pmm.isInteractive()) {
                    int offc = sp.getInt("ka_off_polls", 0) + 1;
                    if (offc >= 40 && !sp.getBoolean("keepalive_proven", false)) {
                        sp.edit().putInt("ka_off_polls", offc).putBoolean("keepalive_proven", true).apply();
                        android.util.Log.i("PushPoll", "keepalive proven: " + offc + " polls with screen off");
                    } else {
                        sp.edit().putInt("ka_off_polls", offc).apply();
                    }
                }
            } catch (Throwable ignored) {}
            // Lines are joined without separators, which JSON tolerates because raw newlines only
            // occur as whitespace between tokens.
            java.io.BufferedReader reader = new java.io.BufferedReader(
                    new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            reader.close();
            JSONObject obj = new JSONObject(sb.toString());
            // A body without ok=true is ignored and no cursor moves.
            if (!obj.optBoolean("ok")) return;
            // A missing field defaults to the value just sent, so an omitted cursor stays
            // unchanged.
            int lastFromServer = obj.optInt("lastId", firstRun ? 0 : lastId);
            int lastGroupFromServer = obj.optInt("lastGroupId", firstGroupRun ? 0 : lastGroupId);
            JSONArray items = obj.optJSONArray("items");
            JSONArray notifs = obj.optJSONArray("notifications");
            JSONArray groupItems = obj.optJSONArray("groupItems");
            JSONArray pendingCalls = obj.optJSONArray("pendingCalls");

            android.util.Log.i("PushPoll", "polled ok lastId=" + lastFromServer
                + " firstRun=" + firstRun + " newItems=" + (items == null ? 0 : items.length())
                + " newNotifs=" + (notifs == null ? 0 : notifs.length())
                + " newGroupAts=" + (groupItems == null ? 0 : groupItems.length())
                + " pendingCalls=" + (pendingCalls == null ? 0 : pendingCalls.length()));

            // 来电通知（不依赖 firstRun，每次轮询都检查，通过已通知ID防重复）
            if (pendingCalls != null && pendingCalls.length() > 0) {
                handlePendingCalls(pendingCalls);
            }

            // The notification baseline is the highest id in this response, or -1 if there is
            // none. Example: ids 12 and 30 store lastNotifId=30.
            if (firstRun) {
                // 第一次运行只记基线，不把历史消息当新消息轰炸（含单聊/群艾特/通知三个游标）
                sp.edit().putInt("lastId", lastFromServer).apply();
                int initNotifId = -1;
                if (notifs != null) {
                    for (int i = 0; i < notifs.length(); i++) {
                        JSONObject n = notifs.optJSONObject(i);
                        if (n != null) initNotifId = Math.max(initNotifId, n.optInt("id", 0));
                    }
                }
                sp.edit().putInt("lastNotifId", initNotifId).apply();
                sp.edit().putInt("lastGroupId", lastGroupFromServer).apply();
                return;
            }
            // 徽标 = 持久化的上次计数 + 本次新消息；有新消息才刷新徽标和汇总通知
            int badge = sp.getInt("badgeCount", 0);
            int freshCount = 0;
            JSONObject fresh = null;
            if (items != null && items.length() > 0) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject it = items.optJSONObject(i);
                    if (it == null) continue;
                    // Stale items are not counted, but lastId still moves past them, so they are
                    // never shown later.
                    if (isStale(it.optString("sentAt"))) continue; // 过期消息跳过
                    // The summary shows the first fresh direct item, or else the first new
                    // notification. Any fresh group mention overrides both, because that loop
                    // always assigns fresh and so ends on the last one.
                    if (fresh == null) fresh = it;
                    badge++;
                    freshCount++;
                }
            }
            // 通知：只计 id 大于上次游标的新通知
            int prevNotifId = sp.getInt("lastNotifId", -1);
            int maxNotifId = prevNotifId;
            if (notifs != null && notifs.length() > 0) {
                for (int i = 0; i < notifs.length(); i++) {
                    JSONObject nn = notifs.optJSONObject(i);
                    if (nn == null) continue;
                    int nid = nn.optInt("id", 0);
                    // Notifications are filtered by id here. Example: prev=30 and ids 29, 31, 35
                    // count 31 and 35 and set max to 35. A stale notification does not raise
                    // maxNotifId.
                    if (nid <= prevNotifId) continue;
                    if (isStale(nn.optString("createdAt"))) continue;
                    if (fresh == null) fresh = nn;
                    badge++;
                    freshCount++;
                    if (nid > maxNotifId) maxNotifId = nid;
                }
            }
            // @ 我的群消息：计数，并以最后一条作为汇总通知内容
            if (groupItems != null && groupItems.length() > 0) {
                for (int i = 0; i < groupItems.length(); i++) {
                    JSONObject it = groupItems.optJSONObject(i);
                    if (it == null) continue;
                    if (isStale(it.optString("sentAt"))) continue;
                    badge++;
                    freshCount++;
                    fresh = it;
                }
            }
            // If every entry was stale or already seen, nothing is posted and the badge and
            // summary stay as they were.
            if (freshCount > 0) {
                setBadgeCount(badge);
                notifySummary(badge, fresh);
            }
            // Each cursor is written only when it changed, and only after notifying.
            if (lastFromServer != lastId) {
                sp.edit().putInt("lastId", lastFromServer).apply();
            }
            if (maxNotifId != prevNotifId) {
                sp.edit().putInt("lastNotifId", maxNotifId).apply();
            }
            if (lastGroupFromServer != lastGroupId) {
                sp.edit().putInt("lastGroupId", lastGroupFromServer).apply();
            }
        } catch (Throwable t) {
            android.util.Log.w("PushPoll", "poll failed: " + t);
            // 网络抖动：忽略，下次再试
        } finally {
            // Runs on every path, including the early returns for 401, 302 and non-200 codes.
            if (c != null) try { c.disconnect(); } catch (Throwable ignored) {}
        }
    }

    /** 单一汇总提醒：固定 id 5001，覆盖上一条、不刷屏；点击进 App。 */
    private void notifySummary(int total, JSONObject fresh) {
        // The fresh entry's type decides the layout: "Moment" picks the moment channel, request
        // code 1101 and navigate_to=moments; any other type picks the message channel and code 0.
        // Distinct codes keep the two PendingIntents from overwriting each other's extras under
        // FLAG_UPDATE_CURRENT.
        try {
            String name = "";
            String body = "";
            String type = "";
            if (fresh != null) {
                name = fresh.optString("senderName", "");
                body = fresh.optString("body", "");
                type = fresh.optString("type", "");
            }
            boolean isMoment = "Moment".equals(type);
            // An empty body would leave the text line blank, so a placeholder is shown instead.
            if (body.length() == 0) body = "…";
            if (isMoment) ensureMomentChannel(); else ensureMessageChannel();
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Without a launch intent, pi stays null and the notification has no tap action.
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            PendingIntent pi = null;
            if (launch != null) {
                launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (isMoment) launch.putExtra("navigate_to", "moments");
                pi = PendingIntent.getActivity(this, isMoment ? 1101 : 0,
                        launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }
            String title = isMoment ? (total + " 条新动态" + (name.length() > 0 ? "（" + name + "）" : ""))
                    : (total + " 条新消息" + (name.length() > 0 ? "（" + name + "）" : ""));
            String chan = isMoment ? CH_MOMENT : CH_MESSAGE;
            // On Android O and above the channel settings decide sound and vibration; setVibrate
            // and the priority only matter on older versions.
            Notification n = new NotificationCompat.Builder(this, chan)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setSmallIcon(getApplicationInfo().icon)
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setVibrate(new long[]{0, 200})
                    .build();
            // The fixed id replaces the previous summary; clear_badge cancels this same id.
            nm.notify(5001, n);
        } catch (Throwable ignored) {}
    }

    /** 处理 pendingCalls：对方拨打来电时弹出来电通知。
     *  用已通知 callId 集合防重复（同 callId 只通知一次）。 */
    private void handlePendingCalls(JSONArray pendingCalls) {
        // Notified ids are kept in one string shaped like |a|b|c|, so checking for |id| matches
        // whole ids only. Example: with |12|123| the id 23 is not found.
        try {
            SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
            String notified = sp.getString("notified_call_ids", "");
            // An empty store becomes "|", so the first append gives |id|.
            if (notified.length() == 0) notified = "|";
            boolean changed = false;

            for (int i = 0; i < pendingCalls.length(); i++) {
                JSONObject call = pendingCalls.optJSONObject(i);
                if (call == null) continue;
                String callId = call.optString("callId", "");
                if (callId.length() == 0) continue;
                // 已通知过这个 callId → 跳过
                if (notified.contains("|" + callId + "|")) continue;

                // 记录到已通知集合（用 | 分隔）
                notified = notified + callId + "|";
                // Past 2000 characters the string is reset to the current id alone, so older ids
                // can be notified again if the server still lists them.
                if (notified.length() > 2000) {
                    // 超过 2000 字符：只保留当前这条
                    notified = "|" + callId + "|";
                }
                changed = true;

                postIncomingCallNotification(call);
            }

            if (changed) {
                // Saved once after the loop, after the notifications were posted.
                sp.edit().putString("notified_call_ids", notified).apply();
            }
        } catch (Throwable t) {
            android.util.Log.w("PushPoll", "handlePendingCalls failed: " + t);
        }
    }

    /** 来电通知 id 固定复用：对方连拨只刷新同一条、不堆叠。 */
    private static final int CALL_BG_NOTIF_ID = 9201;
    // 来电通知专用渠道
    private static final String CH_CALL_BG = "call_incoming_bg_v1";

    /** 对方拨打来电时弹来电通知，点击进入 App 的来电页。 */
    private void postIncomingCallNotification(JSONObject call) {
        try {
            String callerName = call.optString("callerName", "");
            // A missing callType defaults to video; only the exact value "voice" gives the voice
            // title.
            String callType = call.optString("callType", "video");
            boolean isVoice = "voice".equals(callType);
            // An empty name falls back to a generic caller label.
            if (callerName.length() == 0) callerName = "对方";

            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm == null) return;

            ensureCallBgChannel();

            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // Without a launch intent no call notification is posted at all, whereas the summary
            // is still posted without a tap action.
            if (launch == null) return;
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The call id, caller and type go into the extras so the app can open its
            // incoming-call page on tap.
            launch.putExtra("navigate_to", "incoming_call");
            launch.putExtra("call_id", call.optString("callId", ""));
            launch.putExtra("caller_id", call.optString("callerId", ""));
            launch.putExtra("caller_name", callerName);
            launch.putExtra("call_type", callType);
            PendingIntent pi = PendingIntent.getActivity(this, CALL_BG_NOTIF_ID, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // 标题：“X 邀请你视频/语音通话”
            String callTypeText = isVoice ? " 邀请你语音通话" : " 邀请你视频通话";
            String title = callerName + callTypeText;

            Notification n = new NotificationCompat.Builder(this, CH_CALL_BG)
                    .setContentTitle(title)
                    .setContentText("点击接听")
                    .setSmallIcon(getApplicationInfo().icon)
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setVibrate(new long[]{0, 1000, 500, 1000})
                    .build();
            nm.notify(CALL_BG_NOTIF_ID, n);
            android.util.Log.i("PushPoll", "incoming call notification posted: " + title);
        } catch (Throwable t) {
            android.util.Log.w("PushPoll", "postIncomingCallNotification failed: " + t);
        }
    }

    private void ensureCallBgChannel() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Created only once; on O and above a channel's sound and vibration cannot change
            // after creation, so changing them here needs a new channel id.
            if (nm.getNotificationChannel(CH_CALL_BG) != null) return;
            NotificationChannel ch = new NotificationChannel(CH_CALL_BG, "来电提醒",
                    NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("对方来电时提醒");
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            ch.enableVibration(true);
            ch.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            // 来电铃声 R.raw.ring
            try {
                // If setting the sound throws, the channel is still created, with the default
                // sound.
                Uri snd = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.ring);
                AudioAttributes attrs = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                ch.setSound(snd, attrs);
            } catch (Throwable ignored) {}
            nm.createNotificationChannel(ch);
        } catch (Throwable t) { /* ignore */ }
    }

    /** 过期检测：该消息距现在超过 10 分钟就判为过期，不再提醒。
     *  时间串按 UTC 解析（去掉 Z 和小数秒）。 */
    private boolean isStale(String sentAt) {
        // Returns false, which means notify, for null, short or unparsable strings. A trailing Z
        // is dropped, and the remaining local date-time is read as UTC.
        if (sentAt == null || sentAt.length() < 10) return false; // 格式异常不拦，按正常走
        try {
            String s = sentAt.trim();
            // 剥掉 UTC 标记 Z 和小数秒，统一按 UTC 解析
            if (s.endsWith("Z")) s = s.substring(0, s.length() - 1);
            // cut > 0 leaves a string that starts with a dot unchanged. Fractional seconds are
            // dropped, so precision is whole seconds.
            int cut = s.indexOf('.');
            s = cut > 0 ? s.substring(0, cut) : s;
            // A space separator becomes T so both parsers accept the ISO layout.
            s = s.replace(' ', 'T');
            long epochUtc; // 该消息 sentAt 的“当作 UTC”epoch 毫秒
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                epochUtc = java.time.LocalDateTime.parse(s)
                        .toInstant(java.time.ZoneOffset.UTC).toEpochMilli();
            } else {
                java.text.SimpleDateFormat sdf =
                        new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                sdf.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                epochUtc = sdf.parse(s).getTime();
            }
            long nowEpochUtc = System.currentTimeMillis(); // 当前瞬时，与 epochUtc 同口径（绝对 epoch）
            // The threshold is 10*60*1000 = 600,000 ms. A timestamp in the future gives a negative
            // difference and is never stale.
            boolean missed = nowEpochUtc - epochUtc > 10L * 60L * 1000L;
            if (missed) android.util.Log.i("PushPoll", "skip stale msg sentAt=" + sentAt);
            return missed;
        } catch (Throwable t) {
            return false; // 解析失败不拦，宁可正常通知
        }
    }

    /**
     * 同步 app 徽标：
     * 1) content provider（华为 badge 键、荣耀 badgenumber 键）
     * 2) 启动器广播（华为 action、荣耀 action）
     * 同时把数量持久化，下次有新消息时在此基础上累加。
     */
    private void setBadgeCount(int badgeCount) {
        // The clamped count is persisted first, then pushed through two provider calls and two
        // broadcasts. Each attempt has its own catch, so launchers without them only produce a
        // logged failure.
        try {
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putInt("badgeCount", Math.max(0, badgeCount)).apply();
        } catch (Throwable ignored) {}
        if (badgeCount < 0) badgeCount = 0;
        String cls = getLauncherClassName();
        setBadgeByProvider("content://com.huawei.android.launcher.settings/badge/", cls, badgeCount, "badge");
        setBadgeByProvider("content://com.hihonor.android.launcher.settings/badge/", cls, badgeCount, "badgenumber");
        setBadgeByBroadcast("com.huawei.android.launcher.action.UPDATE_SHORTCUT", cls, badgeCount);
        setBadgeByBroadcast("com.hihonor.android.launcher.action.UPDATE_SHORTCUT", cls, badgeCount);
        android.util.Log.i("PushPoll", "badge set to " + badgeCount + " class=" + cls);
    }

    private String getLauncherClassName() {
        try {
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launch != null && launch.getComponent() != null) {
                String c = launch.getComponent().getClassName();
                if (c != null && c.length() > 0) return c;
            }
        } catch (Throwable ignored) {}
        // Fallback when the package has no launch activity.
        return "io.veldatra.entry.LoveEntry";
    }

    private void setBadgeByProvider(String authorityUri, String cls, int count, String hiKey) {
        try {
            android.os.Bundle b = new android.os.Bundle();
            b.putString("package", getPackageName());
            b.putString("class", cls);
            b.putInt(hiKey, count);
            // Both key spellings get the count whichever hiKey is passed, so each provider
            // receives badge and badgenumber.
            b.putInt(hiKey.equals("badge") ? "badgenumber" : "badge", count);
            Uri u = Uri.parse(authorityUri);
            android.os.Bundle res = getContentResolver().call(u, "change_badge", null, b);
            android.util.Log.i("PushPoll", "badge provider ok uri=" + authorityUri + " count=" + count + " res=" + res);
        } catch (Throwable t) {
            android.util.Log.w("PushPoll", "badge provider FAILED uri=" + authorityUri + " : " + t);
        }
    }

    private void setBadgeByBroadcast(String action, String cls, int count) {
        try {
            Intent in = new Intent(action);
            in.putExtra("packageName", getPackageName());
            in.putExtra("className", cls);
            in.putExtra("badge", count);
            // Sent as an implicit broadcast to whatever receiver handles the action.
            sendBroadcast(in);
            android.util.Log.i("PushPoll", "badge broadcast sent action=" + action + " count=" + count);
        } catch (Throwable t) {
            android.util.Log.w("PushPoll", "badge broadcast FAILED action=" + action + " : " + t);
        }
    }

    private Notification buildSilentNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The minimum-importance service channel is created here on first use, silent and without
        // vibration, since onCreate creates only the message and moment channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CH_SERVICE) == null) {
            NotificationChannel ch = new NotificationChannel(CH_SERVICE, "后台消息服务", NotificationManager.IMPORTANCE_MIN);
            ch.setSound(null, null);
            ch.enableVibration(false);
            nm.createNotificationChannel(ch);
        }
        NotificationCompat.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new NotificationCompat.Builder(this, CH_SERVICE)
                : new NotificationCompat.Builder(this, "");
        return b.setContentTitle("IME 运行中")
                .setContentText("保持消息接收")
                .setSmallIcon(getApplicationInfo().icon)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build();
    }

    private void ensureMessageChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // These deletes run on every call, so the two older ids are removed even after this
        // channel exists.
        try { nm.deleteNotificationChannel("message"); } catch (Throwable ignored) {}
        try { nm.deleteNotificationChannel("message_v2"); } catch (Throwable ignored) {}
        if (nm.getNotificationChannel(CH_MESSAGE) != null) return;
        NotificationChannel ch = new NotificationChannel(CH_MESSAGE, "新消息", NotificationManager.IMPORTANCE_HIGH);
        ch.setShowBadge(true);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        ch.enableVibration(true);
        ch.setVibrationPattern(new long[]{0, 200});
        // 自定义通知音 R.raw.didi
        try {
            Uri snd = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.didi);
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            ch.setSound(snd, attrs);
        } catch (Throwable ignored) {}
        nm.createNotificationChannel(ch);
    }

    /** 动态通知渠道：独立 channel id，和"新消息"区分开。 */
    private void ensureMomentChannel() {
        // Unlike the message channel, no older ids are deleted; the sound is the moment resource
        // with the same short vibration.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm.getNotificationChannel(CH_MOMENT) != null) return;
        NotificationChannel ch = new NotificationChannel(CH_MOMENT, "新动态", NotificationManager.IMPORTANCE_HIGH);
        ch.setShowBadge(true);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        ch.enableVibration(true);
        ch.setVibrationPattern(new long[]{0, 200});
        try {
            Uri snd = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.moment);
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            ch.setSound(snd, attrs);
        } catch (Throwable ignored) {}
        nm.createNotificationChannel(ch);
    }

    private void createChannels() {
        // Run from onCreate so both channels exist before the first summary; notifySummary also
        // ensures them again before posting.
        ensureMessageChannel();
        ensureMomentChannel();
    }
}
