package io.veldatra.start;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import io.veldatra.push.PushPollService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's start on this machine, where Robolectric stands for the device (mvn -Pstart test). It
 * does Android's part: launches the launcher activity with the extras given as -D properties
 * (navigate_to, call_id, caller_id, caller_name, call_type), starts PushPollService with -Dcookie
 * and -Dbase as the page does (destroying it when it stops itself), and for -Dseconds prints the
 * pending navigation the app stores and each notification it posts.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (String key : new String[] {"navigate_to", "call_id", "caller_id", "caller_name", "call_type"}) {
            if (System.getProperty(key) != null) launch.putExtra(key, System.getProperty(key));
        }
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        System.out.println("launched " + launch.getComponent().getClassName());
        String cookie = System.getProperty("cookie");
        String base = System.getProperty("base");
        ServiceController<PushPollService> service = null;
        if (cookie != null && base != null) {
            Intent poll = new Intent(app, PushPollService.class).putExtra("cookie", cookie).putExtra("base", base);
            service = Robolectric.buildService(PushPollService.class, poll).create().startCommand(0, 1);
            System.out.println("PushPollService polling " + base);
        }
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Map<String, ?> nav = null;
        Map<Integer, Object> shown = new HashMap<>();
        long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 20);
        while (true) {
            Map<String, ?> now = app.getSharedPreferences("ime_pending_nav", Context.MODE_PRIVATE).getAll();
            if (!now.equals(nav)) System.out.println("pending navigation: " + (nav = now));
            for (StatusBarNotification n : nm.getActiveNotifications()) {
                if (shown.put(n.getId(), n.getNotification()) == n.getNotification()) continue;
                System.out.println("notification " + n.getId() + " [" + n.getNotification().getChannelId() + "] "
                        + n.getNotification().extras.getCharSequence("android.title") + " / "
                        + n.getNotification().extras.getCharSequence("android.text"));
            }
            // as Android does, a service that stops itself is destroyed
            if (service != null && Shadows.shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
                System.out.println("PushPollService stopped itself");
            }
            if (System.currentTimeMillis() > end) break;
            Thread.sleep(500);
        }
    }
}
