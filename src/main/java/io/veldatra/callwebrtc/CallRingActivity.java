/*
 * onCreate runs once per launch and keeps no state: it wakes the screen, asks to lift the
 * keyguard, hands off to the app's launcher entry, then finishes, so this activity never shows
 * content of its own.
 */
package io.veldatra.callwebrtc;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

/**
 * 来电全屏中转 Activity（fullScreenIntent 的目标）。
 *
 * 点亮屏幕并显示在锁屏之上，随后拉起应用自身的启动 Activity，自身立即 finish()。
 */
public class CallRingActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 点亮屏幕 + 在锁屏上方显示
		try {
			Window win = getWindow();
			if (win != null) {
				win.addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				);
				KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
				// Dismissal is requested only when a lock is actually showing, and the null
				// callback means the outcome is not observed.
				if (km != null && km.isKeyguardLocked()) {
					km.requestDismissKeyguard(this, null);
				}
			}
		} catch (Exception ignore) {
		}
		// 拉起应用的启动 Activity（已存在则移到前台）
		try {
			Intent li = getPackageManager().getLaunchIntentForPackage(getPackageName());
			if (li != null) {
				// REORDER_TO_FRONT brings an existing launcher activity forward instead of
				// stacking a new one, and SINGLE_TOP avoids a duplicate when it is already on top.
				li.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(li);
			}
		} catch (Exception ignore) {
		}
		// Reached even when either step failed, because each failure is swallowed above, so this
		// activity never lingers on screen.
		finish();
	}
}
