/*
 * Checks the app's entry activities under Robolectric. LoveEntry saves navigation extras from its
 * start intent and later intents into the ime_pending_nav preferences, and turns a finish that
 * closely follows Back into moving the task back. LoveMainEntry moves the task back only on a
 * second Back within a time window, and CallRingActivity forwards to LoveEntry and finishes.
 */
package io.veldatra.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;

import io.veldatra.callwebrtc.CallRingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EntryTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent launcher() {
        // The package's launch intent, so LoveEntry starts the way the launcher would start it.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private SharedPreferences nav() {
        return app.getSharedPreferences("ime_pending_nav", 0);
    }

    @Test
    public void loveEntryStoresPendingNavigationFromCreateAndNewIntent() {
        // There is no caller_name extra, yet the test expects an empty string to be stored under
        // that key rather than no key at all.
        Intent call = launcher().putExtra("navigate_to", "incoming_call").putExtra("call_id", "c9")
                .putExtra("caller_id", "u7").putExtra("call_type", "voice");
        ActivityController<LoveEntry> c = Robolectric.buildActivity(LoveEntry.class, call).setup();
        assertEquals("incoming_call", nav().getString("pending_navigate_to", null));
        assertEquals("c9", nav().getString("pending_call_id", null));
        assertEquals("", nav().getString("pending_caller_name", null));

        // A later intent that carries only navigate_to replaces that key and leaves the call keys
        // from the first intent in place.
        c.newIntent(new Intent().putExtra("navigate_to", "moments"));
        assertEquals("moments", nav().getString("pending_navigate_to", null));
        assertEquals("c9", nav().getString("pending_call_id", null));

        // An empty navigate_to is ignored, so the earlier value stays.
        c.newIntent(new Intent().putExtra("navigate_to", ""));
        assertEquals("moments", nav().getString("pending_navigate_to", null));
    }

    @Test
    public void loveEntryFinishSoonAfterBackMovesTaskBack() {
        LoveEntry a = Robolectric.buildActivity(LoveEntry.class, launcher()).setup().get();
        // A Back press followed by finish() moves the task to the back instead of finishing, so
        // the activity stays alive.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.finish();
        assertTrue(shadowOf(a).isTaskMovedToBack());
        assertFalse(a.isFinishing());

        // After 2.6 s of main-looper time the same finish() does finish, so the Back press only
        // counts for a short while.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        a.finish();
        assertTrue(a.isFinishing());
    }

    /**
     * Down time and event time are both set to at, in milliseconds, so each test picks the spacing
     * between presses.
     */
    private static KeyEvent back(long at) {
        return new KeyEvent(at, at, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0);
    }

    @Test
    public void loveMainEntrySecondBackWithinWindowMovesTaskBack() {
        LoveMainEntry a = Robolectric.buildActivity(LoveMainEntry.class).setup().get();
        a.dispatchKeyEvent(back(10_000));
        a.dispatchKeyEvent(back(10_050)); // an echo: not a second press
        assertFalse(shadowOf(a).isTaskMovedToBack());
        // 13_000 is 3000 ms after the first press and 2950 ms after the echo; it counts as the
        // second press, so the key is reported consumed and the task moves back.
        assertTrue(a.dispatchKeyEvent(back(13_000)));
        assertTrue(shadowOf(a).isTaskMovedToBack());
    }

    @Test
    public void loveMainEntryBackPressesFurtherApartDoNotMoveTaskBack() {
        LoveMainEntry a = Robolectric.buildActivity(LoveMainEntry.class).setup().get();
        a.dispatchKeyEvent(back(10_000));
        // 4000 ms apart is outside the window, so the second press only starts a new one.
        a.dispatchKeyEvent(back(14_000));
        assertFalse(shadowOf(a).isTaskMovedToBack());
    }

    @Test
    public void callRingActivityStartsLauncherAndFinishes() {
        // Only create() runs; the forwarding start and the finish already happen there.
        CallRingActivity a = Robolectric.buildActivity(CallRingActivity.class).create().get();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(LoveEntry.class.getName(), started.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
