/*
 * Script-callable module that opens and closes a call dialog for a URL. open checks camera and
 * microphone permission first. When either is missing, it stores the URL, requests the missing
 * ones and opens the dialog from onRequestPermissionsResult whatever the user chose. The static
 * currentDialog holds the dialog shown most recently, which open and close dismiss.
 */
package io.veldatra.callwebview;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;

public class CallWebViewModule extends UniModule {
  /**
   * Request code matched in onRequestPermissionsResult to recognise this module's own prompt.
   */
  private static final int REQ_PERMISSIONS = 1001;
  /**
   * Static, so it is shared by every module instance.
   */
  private static Dialog currentDialog;
  /**
   * URL waiting on the permission prompt; it is cleared when the result arrives, so it opens once.
   */
  private String pendingUrl;

  @UniJSMethod(uiThread = true)
  public void open(String url) {
    if (url == null || url.isEmpty()) {
      return;
    }
    // Only an Activity context can request permissions and host the dialog; otherwise the call
    // does nothing.
    Context ctx = mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
    if (ctx == null) {
      return;
    }
    if (!(ctx instanceof Activity)) {
      return;
    }
    Activity activity = (Activity) ctx;

    // The existing dialog is closed even when the new one must first wait for permissions.
    closeCurrent();

    // Runtime permissions exist only from API 23, so below that the dialog opens directly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasPermissions(activity)) {
      pendingUrl = url;
      ArrayList<String> perms = new ArrayList<>();
      if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        perms.add(Manifest.permission.CAMERA);
      }
      if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        perms.add(Manifest.permission.RECORD_AUDIO);
      }
      if (!perms.isEmpty()) {
        activity.requestPermissions(perms.toArray(new String[0]), REQ_PERMISSIONS);
        return;
      }
    }

    showDialog(activity, url);
  }

  @UniJSMethod(uiThread = true)
  public void openWithCallback(String url, UniJSCallback callback) {
    // 回调未使用，这里仅触发打开
    open(url);
  }

  @UniJSMethod(uiThread = true)
  public void close() {
    closeCurrent();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // The dialog opens regardless of grantResults; media access in the page then depends on what
    // the user granted.
    if (requestCode == REQ_PERMISSIONS && pendingUrl != null) {
      String url = pendingUrl;
      pendingUrl = null;
      Context ctx = mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
      if (ctx instanceof Activity) {
        showDialog((Activity) ctx, url);
      }
    }
  }

  private boolean hasPermissions(Activity activity) {
    return activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
      && activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
  }

  private void showDialog(Activity activity, String url) {
    currentDialog = new CallWebViewDialog(activity, url);
    currentDialog.show();
  }

  private void closeCurrent() {
    if (currentDialog != null) {
      try {
        currentDialog.dismiss();
      } catch (Throwable ignored) {}
      // The reference is cleared even if dismiss threw.
      currentDialog = null;
    }
  }
}
