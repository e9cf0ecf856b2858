/*
 * Static one-line helpers, each making a single platform call: building AudioRecord and AudioTrack
 * builders, creating a notification channel or channel group, setting a window's display cutout
 * mode, or registering a broadcast receiver on an activity with an extra flags argument. They keep
 * no state, so they can be called in any order.
 */
package io.dcloud.p;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Handler;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

public final class e5$$ExternalSyntheticApiModelOutline0 {
    public static void m_4() {
    }

    public static void m$1() {
    }

    public static void m$2() {
    }

    public static AudioRecord.Builder m() {
        return new AudioRecord.Builder();
    }

    public static AudioTrack.Builder m_3() {
        return new AudioTrack.Builder();
    }

    public static NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static NotificationChannelGroup m(String str, CharSequence charSequence) {
        return new NotificationChannelGroup(str, charSequence);
    }

    /**
     * Writes the mode straight into the given params, so it takes effect only once those params
     * are applied to a window.
     */
    public static void m(WindowManager.LayoutParams layoutParams, int i) {
        layoutParams.layoutInDisplayCutoutMode = i;
    }

    /**
     * Passes straight through to the flags overload of registerReceiver and returns whatever the
     * activity returns, such as a matching sticky broadcast or null.
     */
    public static Intent m(AppCompatActivity appCompatActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return appCompatActivity.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static Intent m(AppCompatActivity appCompatActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, String str, Handler handler, int i) {
        return appCompatActivity.registerReceiver(broadcastReceiver, intentFilter, str, handler, i);
    }
}
