/*
 * Adds public helpers to TauriActivity: they report the active network kind, store and apply a
 * screenshot-blocking choice, and start or stop ShellKeepAliveService. The choice is kept as
 * "screenshot_blocked" in the private "reeve_ui_prefs" preferences. setScreenshotBlocked writes
 * it, and onCreate reads it back, so FLAG_SECURE is restored after a restart.
 */
package com.zenvetro.reeve.mobile;

public final class MainActivity extends TauriActivity {

    public static final class Companion {}

    private native void nativeInitContext();
    public static final int NONE = 0;

    public final String currentNetworkKind() {
        android.net.ConnectivityManager cm = getSystemService(android.net.ConnectivityManager.class);
        // A missing connectivity service yields "unknown", while a missing active network or
        // missing capabilities yields "none".
        if (cm == null) return "unknown";
        android.net.Network n = cm.getActiveNetwork();
        if (n == null) return "none";
        android.net.NetworkCapabilities nc = cm.getNetworkCapabilities(n);
        if (nc == null) return "none";
        // When several transports are present, the order decides the result: VPN wins over Wi-Fi,
        // Wi-Fi over cellular, and cellular over ethernet.
        if (nc.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN)) return "vpn";
        if (nc.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
        if (nc.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
        if (nc.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
        return "unknown";
    }

    public final void setScreenshotBlocked(boolean blocked) {
        android.content.SharedPreferences prefs = getSharedPreferences("reeve_ui_prefs", android.content.Context.MODE_PRIVATE);
        // The preference is saved with apply() first, and the flag change is posted to the UI
        // thread so this method can be called from any thread.
        prefs.edit().putBoolean("screenshot_blocked", blocked).apply();
        runOnUiThread(() -> {
            if (blocked) {
                getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
            } else {
                getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
            }
        });
    }

    public final boolean isScreenshotBlocked() {
        android.content.SharedPreferences prefs = getSharedPreferences("reeve_ui_prefs", android.content.Context.MODE_PRIVATE);
        return prefs.getBoolean("screenshot_blocked", false);
    }

    public final void startShellKeepAlive(int sessions) {
        android.content.Intent intent = new android.content.Intent(this, ShellKeepAliveService.class);
        intent.putExtra("sessions", sessions);
        startForegroundService(intent);
    }

    public final void stopShellKeepAlive() {
        android.content.Intent intent = new android.content.Intent(this, ShellKeepAliveService.class);
        stopService(intent);
    }

    @Override
    public final void onCreate(android.os.Bundle savedInstanceState) {
        androidx.activity.EdgeToEdge.enable(this);

        // Apply the stored screenshot-blocking choice before the UI shows.
        android.content.SharedPreferences prefs = getSharedPreferences("reeve_ui_prefs", android.content.Context.MODE_PRIVATE);
        boolean blocked = prefs.getBoolean("screenshot_blocked", false);
        // The flag is set before super.onCreate, so the first frame is already protected when
        // blocking is on.
        if (blocked) {
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        }

        super.onCreate(savedInstanceState);
        // Native context setup runs only after super.onCreate has finished the base activity
        // setup.
        nativeInitContext();
    }
}
