/*
 * Only first back-key downs (action down, repeat count zero) take part in the check; key ups,
 * repeats and other keys go straight to the default dispatch. Every path except the double press
 * still calls super, so single presses keep their normal behaviour.
 */
package io.veldatra.entry;

import android.util.Log;
import android.view.KeyEvent;

import io.dcloud.PandoraEntryActivity;

/**
 * 拦截双击返回：两次返回按下间隔在窗口内时改为 moveTaskToBack。
 * 关键：按下事件 + 事件时间 + 回声过滤。
 */
public class LoveMainEntry extends PandoraEntryActivity {

    /** 两次 back-down 间隔在此时间内触发 moveTaskToBack */
    private static final long DOUBLE_BACK_WINDOW_MS = 3500L;

    /** 距上一次 back-down 不到此阈值，视为重复触发的回声事件，不计入双击判断 */
    private static final long ECHO_IGNORE_MS = 120L;

    /** 消费一次 moveTaskToBack 之后，忽略残余事件的时长 */
    private static final long POST_CONSUME_IGNORE_MS = 300L;

    /**
     * Event time of the last counted back-down, where 0 means none; it is reset after a double
     * press so that a third press starts a new pair.
     */
    private long lastBackDownAt = 0L;
    private long swallowUntil = 0L;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event == null || event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            return super.dispatchKeyEvent(event);
        }

        Log.i("LoveMain", "evt#" + System.identityHashCode(event)
                + " action=" + event.getAction()
                + " rep=" + event.getRepeatCount()
                + " evtT=" + event.getEventTime());

        if (event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() != 0) {
            return super.dispatchKeyEvent(event);
        }

        // Uses the event's own timestamp rather than the time of dispatch, so late delivery does
        // not stretch the gap.
        long now = event.getEventTime();

        // Presses in this window pass through without becoming the new reference.
        if (now < swallowUntil) {
            Log.i("LoveMain", "post-consume echo ignored");
            return super.dispatchKeyEvent(event);
        }

        if (lastBackDownAt > 0) {
            long gap = now - lastBackDownAt;
            // The echo is not recorded, so the earlier press stays the reference.
            if (gap < ECHO_IGNORE_MS) {
                Log.i("LoveMain", "echo ignored gap=" + gap + "ms");
                return super.dispatchKeyEvent(event);
            }
            // For presses at 1,000 and 2,200 ms, the gap of 1,200 is at least 120 and under 3,500,
            // so the second press is consumed. A press at 2,400 is then before swallowUntil
            // (2,500) and passes through.
            if (gap < DOUBLE_BACK_WINDOW_MS) {
                lastBackDownAt = 0L;
                swallowUntil = now + POST_CONSUME_IGNORE_MS;
                boolean ok = moveTaskToBack(true);
                Log.i("LoveMain", "double back -> moveTaskToBack ok=" + ok);
                return true;
            }
        }

        // Reached by a first press or a gap of 3,500 ms or more; the press is handled normally and
        // becomes the new reference.
        lastBackDownAt = now;
        return super.dispatchKeyEvent(event);
    }
}
