/*
 * Robolectric tests of the static helpers in e5$$ExternalSyntheticApiModelOutline0, checked only
 * through their results. The tests assert non-null returns and that the ids passed in come back.
 * They check that a cutout mode lands in window layout params. They also check that receivers
 * registered through two overloads both get their broadcasts, in order.
 */
package io.dcloud.p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApiModelOutlineTest {
    @Test
    public void outlinesBuildWhatTheyName() {
        assertNotNull(e5$$ExternalSyntheticApiModelOutline0.m());
        assertNotNull(e5$$ExternalSyntheticApiModelOutline0.m_3());
        // Asserts that the returned object's id is the first argument, for both the three- and
        // two-argument forms.
        assertEquals("calls", e5$$ExternalSyntheticApiModelOutline0.m("calls", "Calls", NotificationManager.IMPORTANCE_HIGH).getId());
        assertEquals("group", e5$$ExternalSyntheticApiModelOutline0.m("group", "Group").getId());
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Asserts the call writes the given cutout mode into lp.
        e5$$ExternalSyntheticApiModelOutline0.m(lp, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, lp.layoutInDisplayCutoutMode);
    }

    @Test
    public void outlinesRegisterReceivers() {
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).get();
        List<String> got = new ArrayList<>();
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { got.add(i.getAction()); }
        };
        // The same receiver is registered twice, under different actions, through the four- and
        // six-argument forms.
        e5$$ExternalSyntheticApiModelOutline0.m(a, r, new IntentFilter("x.ONE"), Context.RECEIVER_NOT_EXPORTED);
        e5$$ExternalSyntheticApiModelOutline0.m(a, r, new IntentFilter("x.TWO"), null, new Handler(Looper.getMainLooper()), Context.RECEIVER_NOT_EXPORTED);
        // setPackage makes each broadcast explicit to this app, which a receiver registered as not
        // exported can still receive.
        a.sendBroadcast(new Intent("x.ONE").setPackage(a.getPackageName()));
        a.sendBroadcast(new Intent("x.TWO").setPackage(a.getPackageName()));
        // Delivery is queued on the main looper; idling it runs both receivers before the order is
        // checked.
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("x.ONE", "x.TWO"), got);
    }
}
