/*
 * Drives the callWebView module on a LoveMainEntry activity under Robolectric, through the page
 * instance the activity hands out, and checks what reaches the screen. Each test calls open with a
 * page URL, then takes the dialog the module showed and the WebView inside it. It checks the
 * loaded URL, dismissal through close or the page's CallAppBridge object, the camera and
 * microphone request made when permissions are missing, and how the WebView's chrome client
 * answers a page's capture request by origin.
 */
package io.veldatra.callwebview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.veldatra.entry.LoveMainEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class CallWebViewModuleTest {
    private static final String PAGE = "https://call.example.com/room/7";
    private LoveMainEntry activity;
    private UniSDKInstance page;

    @Before
    public void setUp() {
        // setup() runs create, start and resume, so each test gets a freshly started activity, and
        // module calls and permission results go to that one page instance.
        activity = Robolectric.buildActivity(LoveMainEntry.class).setup().get();
        page = activity.getUniSDKInstance();
    }

    private void grant() {
        // With both permissions granted up front, open can show the page at once instead of asking
        // first, as in the second test.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    private WebView openWebView() {
        // The WebView must be the first child of the dialog's content frame; a layout that wraps
        // it in another view would fail this cast.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return (WebView) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void openShowsThePageAndCloseDismissesIt() throws Exception {
        grant();
        page.callModuleMethod("callWebView", "open", PAGE);
        assertEquals(PAGE, shadowOf(openWebView()).getLastLoadedUrl());

        page.callModuleMethod("callWebView", "close");
        // getLatestDialog still returns the dismissed dialog, so isShowing being false is what
        // shows that close dismissed it.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void openAsksForCameraAndMicrophoneThenOpensOnResult() throws Exception {
        page.callModuleMethod("callWebView", "open", PAGE);
        // Without the permissions nothing is shown yet; the module requests them with code 1001
        // first.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);

        // A grant result of 0 is PERMISSION_GRANTED; a result that lists only the camera is enough
        // for the page to open.
        activity.onRequestPermissionsResult(1001, new String[] {Manifest.permission.CAMERA}, new int[] {0});
        assertEquals(PAGE, shadowOf(openWebView()).getLastLoadedUrl());
    }

    @Test
    public void pageClosesItThroughTheBridge() throws Exception {
        grant();
        page.callModuleMethod("callWebView", "open", PAGE);
        Object bridge = shadowOf(openWebView()).getJavascriptInterface("CallAppBridge");
        // Calls close the way the page's JavaScript would, by reflection on the object registered
        // as CallAppBridge.
        Method close = bridge.getClass().getMethod("close");
        close.setAccessible(true);
        close.invoke(bridge);
        // Runs the work queued on the main looper, since the dismissal is expected to be posted
        // rather than done inside the bridge call.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A page's request for capture devices, as the WebView hands it over. */
    private static final class Request extends PermissionRequest {
        /**
         * Records how the chrome client answered: granted stays null and denied stays false until
         * it calls grant or deny.
         */
        final Uri origin;
        String[] granted;
        boolean denied;

        Request(String origin) { this.origin = Uri.parse(origin); }
        @Override public Uri getOrigin() { return origin; }
        /**
         * Includes MIDI sysex, so a client that granted the whole list would fail the check that
         * only the two capture resources are granted.
         */
        @Override public String[] getResources() {
            return new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_MIDI_SYSEX, RESOURCE_AUDIO_CAPTURE};
        }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    @Test
    public void captureIsGrantedOnlyToThePagesOrigin() throws Exception {
        grant();
        page.callModuleMethod("callWebView", "open", PAGE);
        WebView web = openWebView();
        // Upper-case host and the explicit default port 443 are spelled differently from PAGE but
        // form the same origin; port 8443 makes a different origin on the same host.
        Request own = new Request("https://CALL.example.com:443/");
        Request other = new Request("https://call.example.com:8443/");
        shadowOf(web).getWebChromeClient().onPermissionRequest(own);
        shadowOf(web).getWebChromeClient().onPermissionRequest(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE}, own.granted);
        assertTrue(other.denied);
        // A denied request must not also be partly granted.
        assertNull(other.granted);
    }
}
