/*
 * Shows a web page full-screen inside a dialog and lets that page use the camera and microphone.
 * The constructor builds one WebView, loads the URL into it and makes it the dialog's content.
 * Page script can close the dialog through a bridge object, and the back key first asks the page
 * to hang up. Permission requests from the page must come from the origin of the loaded URL and
 * are then narrowed to video and audio capture. dismiss blanks and destroys the WebView and clears
 * the field.
 */
package io.veldatra.callwebview;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;

public class CallWebViewDialog extends Dialog {
  /**
   * Set in createWebView and set to null by dismiss after destroy; the bridge, the permission
   * callback and onBackPressed all use it.
   */
  private WebView webView;

  public CallWebViewDialog(Context context, String url) {
    // The full-screen, no-title theme works together with onStart, which stretches the window to
    // match its parent.
    super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    setContentView(createWebView(context, url));
  }

  private WebView createWebView(Context context, String url) {
    webView = new WebView(context);
    webView.setLayoutParams(new ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    ));

    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    // Lets the page start audio and video without a user tap, so call media can play as soon as
    // the page is ready.
    settings.setMediaPlaybackRequiresUserGesture(false);
    settings.setAllowFileAccess(true);
    settings.setJavaScriptCanOpenWindowsAutomatically(true);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    // Remote debugging of web content follows the app's debuggable flag, so it is on only for
    // debuggable builds.
    WebView.setWebContentsDebuggingEnabled(
      (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

    // Parsed once, so every permission request is compared with the origin of the URL first
    // loaded, not of any later navigation.
    final Uri pageUri = Uri.parse(url);

    // Exposed to page script as window.CallAppBridge, so calling CallAppBridge.close() from
    // JavaScript dismisses the dialog.
    webView.addJavascriptInterface(new Object() {
      @JavascriptInterface
      public void close() {
        // Bridge methods are called off the UI thread, so dismiss is posted to the view's thread.
        webView.post(new Runnable() {
          @Override
          public void run() {
            dismiss();
          }
        });
      }
    }, "CallAppBridge");

    // An empty client keeps link navigation inside this WebView instead of handing it to another
    // app.
    webView.setWebViewClient(new WebViewClient() {});

    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onPermissionRequest(final PermissionRequest request) {
        webView.post(new Runnable() {
          @Override
          public void run() {
            // Requests from any other scheme, host or port are refused whole.
            if (!sameOrigin(request.getOrigin(), pageUri)) {
              request.deny();
              return;
            }
            // Only camera and microphone resources pass. For example, a request for video, audio
            // and protected media grants just video and audio, while a request for protected media
            // alone is denied.
            ArrayList<String> toGrant = new ArrayList<>();
            for (String perm : request.getResources()) {
              if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(perm) || PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(perm)) {
                toGrant.add(perm);
              }
            }
            if (!toGrant.isEmpty()) {
              request.grant(toGrant.toArray(new String[0]));
            } else {
              request.deny();
            }
          }
        });
      }
    });

    webView.loadUrl(url);
    return webView;
  }

  /**
   * Returns false if either URI or scheme is null. Scheme and host are compared case-insensitively
   * and ports after defaults are filled in; a missing host counts as empty.
   */
  private static boolean sameOrigin(Uri a, Uri b) {
    if (a == null || b == null || a.getScheme() == null || b.getScheme() == null) {
      return false;
    }
    String ha = a.getHost() == null ? "" : a.getHost();
    String hb = b.getHost() == null ? "" : b.getHost();
    return a.getScheme().equalsIgnoreCase(b.getScheme())
      && ha.equalsIgnoreCase(hb)
      && effectivePort(a) == effectivePort(b);
  }

  private static int effectivePort(Uri u) {
    int p = u.getPort();
    if (p != -1) return p;
    if ("https".equalsIgnoreCase(u.getScheme())) return 443;
    if ("http".equalsIgnoreCase(u.getScheme())) return 80;
    return -1;
  }

  @Override
  protected void onStart() {
    super.onStart();
    Window window = getWindow();
    if (window != null) {
      window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      window.setGravity(Gravity.CENTER);
      // Keeps the screen on while the dialog is showing.
      window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }

  @Override
  public void onBackPressed() {
    if (webView != null) {
      // Calls the page's hangUp function if it defines one, then waits 300 ms before dismissing so
      // the script has time to run; its result is ignored.
      webView.evaluateJavascript("if(typeof hangUp==='function'){hangUp();}", null);
      webView.postDelayed(new Runnable() {
        @Override
        public void run() {
          dismiss();
        }
      }, 300);
    } else {
      dismiss();
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  public void dismiss() {
    try {
      if (webView != null) {
        // Loading a blank page unloads the call page before the view is torn down.
        webView.loadUrl("about:blank");
      }
    } catch (Throwable ignored) {}
    // The window is removed before the WebView is destroyed, and failures in either cleanup step
    // are swallowed so that super.dismiss still runs.
    super.dismiss();
    try {
      if (webView != null) {
        webView.destroy();
        webView = null;
      }
    } catch (Throwable ignored) {}
  }
}
