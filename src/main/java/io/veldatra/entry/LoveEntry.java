/*
 * Launch activity that saves a pending navigation target from its intents and turns finishing
 * after a recent back press into sending the task to the background. Each intent with a non-empty
 * navigate_to extra writes that target to private shared preferences. For incoming_call it also
 * writes the call details, where they stay for later reading. dispatchKeyEvent records the time of
 * each back press, and all three finish variants check it.
 */
package io.veldatra.entry;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;

import io.dcloud.PandoraEntry;

public class LoveEntry extends PandoraEntry {

    private static final String PREFS_NAV = "ime_pending_nav";
    private static final String KEY_NAV = "pending_navigate_to";
    private static final String KEY_CALL_ID = "pending_call_id";
    private static final String KEY_CALLER_ID = "pending_caller_id";
    private static final String KEY_CALLER_NAME = "pending_caller_name";
    private static final String KEY_CALL_TYPE = "pending_call_type";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate to save the launch intent; onNewIntent covers later intents
        // delivered to the same instance.
        savePendingNav(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        savePendingNav(intent);
    }

    private void savePendingNav(Intent intent) {
        if (intent == null) return;
        // Any failure while reading extras or writing preferences is swallowed so the activity
        // keeps running.
        try {
            String nav = intent.getStringExtra("navigate_to");
            // A missing or empty target leaves values stored earlier untouched.
            if (nav == null || nav.length() == 0) return;
            getSharedPreferences(PREFS_NAV, MODE_PRIVATE)
                .edit().putString(KEY_NAV, nav).apply();
            // nz turns absent extras into empty strings, so an earlier call's details are
            // overwritten rather than kept. Both writes use apply, so they are asynchronous and
            // not atomic with each other.
            if ("incoming_call".equals(nav)) {
                getSharedPreferences(PREFS_NAV, MODE_PRIVATE)
                        .edit()
                        .putString(KEY_CALL_ID, nz(intent.getStringExtra("call_id")))
                        .putString(KEY_CALLER_ID, nz(intent.getStringExtra("caller_id")))
                        .putString(KEY_CALLER_NAME, nz(intent.getStringExtra("caller_name")))
                        .putString(KEY_CALL_TYPE, nz(intent.getStringExtra("call_type")))
                        .apply();
            }
        } catch (Throwable ignore) {}
    }

    private static String nz(String v) { return v == null ? "" : v; }

    /**
     * Uptime of the last back-key down. At 0, the uptime elapsed since boot normally exceeds the
     * window, so finish proceeds.
     */
    private volatile long lastBackAt = 0L;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            lastBackAt = SystemClock.uptimeMillis();
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void finish() {
        // With back pressed at uptime 10,000 ms and finish called at 11,000, the gap of 1,000 is
        // under 2,500, so the task moves back and the activity stays alive.
        if (SystemClock.uptimeMillis() - lastBackAt < 2500L) {
            moveTaskToBack(true);
            return;
        }
        super.finish();
    }

    @Override
    public void finishAffinity() {
        if (SystemClock.uptimeMillis() - lastBackAt < 2500L) {
            moveTaskToBack(true);
            return;
        }
        super.finishAffinity();
    }

    @Override
    public void finishAndRemoveTask() {
        if (SystemClock.uptimeMillis() - lastBackAt < 2500L) {
            moveTaskToBack(true);
            return;
        }
        super.finishAndRemoveTask();
    }
}
