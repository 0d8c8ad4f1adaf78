/*
 * Launches MainActivity under Robolectric and checks what it sets up and exposes: the window, the
 * main webview with its ipc bridge, the saved screenshot choice, the network kind, the shell
 * keep-alive service, the log tags and the permission check. Native calls are read from
 * NativeCore.received. The launch method clears that log before building the activity, so each
 * test's log begins with the init call.
 */
package com.zenvetro.reeve.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.zenvetro.reeve.stubs.NativeCore;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity app;

    @Before
    public void launch() {
        NativeCore.received.clear();
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private RustWebView webView() {
        // setContentView places the webview as the first child of android.R.id.content, which is
        // where this finds it.
        return (RustWebView) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
    }

    private boolean secure(MainActivity activity) {
        // True when FLAG_SECURE is set on the window, the flag that keeps screenshots and screen
        // recordings from showing the window.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test
    public void launchShowsThePageWithTheBridgeAndInitialisesTheCore() {
        assertEquals(Color.TRANSPARENT, app.getWindow().getStatusBarColor());
        assertFalse(secure(app));
        assertEquals("main", webView().getWebViewId());
        assertTrue(webView().getSettings().getJavaScriptEnabled());
        assertEquals("http://tauri.localhost/", shadowOf(webView()).getLastLoadedUrl());
        assertTrue(shadowOf(webView()).getJavascriptInterface("ipc") instanceof Ipc);
        assertEquals(List.of(List.of("nativeInitContext")), NativeCore.received);
    }

    @Test
    public void screenshotChoiceIsAppliedSavedAndReappliedAtTheNextLaunch() {
        app.setScreenshotBlocked(true);
        assertTrue(secure(app));
        assertTrue(app.isScreenshotBlocked());
        // A fresh activity applies the saved choice, so blocking carries over to the next launch;
        // unblocking persists the same way, as the third launch shows.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(secure(next));
        next.setScreenshotBlocked(false);
        assertFalse(secure(next));
        assertFalse(Robolectric.buildActivity(MainActivity.class).setup().get().isScreenshotBlocked());
    }

    @Test
    public void networkKindFollowsTheActiveNetwork() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Before any capabilities are set, the default active network that Robolectric provides is
        // reported as cellular.
        assertEquals("cellular", app.currentNetworkKind());
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        assertEquals("wifi", app.currentNetworkKind());
        // With VPN added alongside wifi the kind becomes vpn, so VPN takes precedence over wifi.
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        assertEquals("vpn", app.currentNetworkKind());
        // With no active network info the kind is none, even though the capabilities set above
        // remain.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("none", app.currentNetworkKind());
    }

    private String keepAliveText(Intent started) {
        // Builds the service from the captured intent and delivers one start command, then reads
        // the notification it put in the foreground.
        ShellKeepAliveService service = Robolectric.buildService(ShellKeepAliveService.class, started)
                .create().startCommand(0, 1).get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void shellKeepAliveRunsInTheForegroundUntilStopped() {
        app.startShellKeepAlive(3);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ShellKeepAliveService.class.getName(), started.getComponent().getClassName());
        assertTrue(keepAliveText(started).contains("3"));
        // A second start while the service runs replaces the foreground notification, whose text
        // now carries the new count.
        app.startShellKeepAlive(5);
        assertTrue(keepAliveText(shadowOf(app).getNextStartedService()).contains("5"));
        app.stopShellKeepAlive();
        assertEquals(ShellKeepAliveService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void pageMessagesReachTheCoreWithTheCurrentPageAndNullIsDropped() {
        Ipc ipc = (Ipc) shadowOf(webView()).getJavascriptInterface("ipc");
        // A page load updates the client's currentUrl, which Ipc hands to the core as the url; the
        // null message that follows adds no entry.
        shadowOf(webView()).getWebViewClient().onPageStarted(webView(), "http://tauri.localhost/vault", null);
        ipc.postMessage("unlock");
        ipc.postMessage(null);
        assertEquals(List.of(List.of("nativeInitContext"), List.of("ipc", "main", "http://tauri.localhost/vault", "unlock")),
                NativeCore.received);
    }

    @Test
    public void logTags() {
        assertEquals("Tauri", Logger.Companion.tag());
        // Each extra part is appended to the base tag after a slash.
        assertEquals("Tauri/a/b", Logger.Companion.tag("a", "b"));
    }

    @Test
    public void permissionsAreGrantedOnlyWhenEveryOneIs() {
        String[] wanted = {Manifest.permission.USE_BIOMETRIC, Manifest.permission.POST_NOTIFICATIONS};
        // An empty permission list counts as all granted.
        assertTrue(PermissionHelper.hasAll(app, new String[0]));
        shadowOf(app.getApplication()).grantPermissions(wanted[0]);
        // Granting only one of the two permissions is not enough.
        assertFalse(PermissionHelper.hasAll(app, wanted));
        shadowOf(app.getApplication()).grantPermissions(wanted[1]);
        assertTrue(PermissionHelper.hasAll(app, wanted));
    }
}
