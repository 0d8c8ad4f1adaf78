package com.zenvetro.reeve.mobile;

import A1.l_2;

import a.H;
import a.I_2;
import a.r_2;
import a.s_2;
import a.t_2;
import a.u_2;
import a.v_2;

public final class MainActivity extends TauriActivity {

    public static final class Companion {}

    private native void nativeInitContext();
    public static final int NONE = 0;

    /**
     * Transports are tested in order and the first match wins, so a VPN reports "vpn" even if it
     * also shows Wi-Fi or cellular.
     */
    public final String currentNetworkKind() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) getSystemService(android.net.ConnectivityManager.class);
        // "unknown" means no service or no known transport; "none" means no active network or no
        // capabilities.
        if (cm == null) return "unknown";
        android.net.Network n = cm.getActiveNetwork();
        if (n == null) return "none";
        android.net.NetworkCapabilities nc = cm.getNetworkCapabilities(n);
        if (nc == null) return "none";
        if (nc.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN)) return "vpn";
        if (nc.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
        if (nc.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
        if (nc.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
        return "unknown";
    }

    /**
     * The choice is saved first so onCreate reapplies it on the next launch. Window flags must
     * change on the UI thread.
     */
    public final void setScreenshotBlocked(boolean blocked) {
        android.content.SharedPreferences prefs = getSharedPreferences("reeve_ui_prefs", android.content.Context.MODE_PRIVATE);
        prefs.edit().putBoolean("screenshot_blocked", blocked).apply();
        runOnUiThread(() -> {
            if (blocked) {
                getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
            } else {
                getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
            }
        });
    }

    /**
     * Reports the saved choice, which may run ahead of the window flag until the posted UI update
     * runs.
     */
    public final boolean isScreenshotBlocked() {
        android.content.SharedPreferences prefs = getSharedPreferences("reeve_ui_prefs", android.content.Context.MODE_PRIVATE);
        return prefs.getBoolean("screenshot_blocked", false);
    }

    public final void startShellKeepAlive(int sessions) {
        android.content.Intent intent = new android.content.Intent(this, ShellKeepAliveService.class);
        intent.putExtra("sessions", sessions);
        // Starts as a foreground service and passes the session count as the "sessions" extra.
        startForegroundService(intent);
    }

    public final void stopShellKeepAlive() {
        android.content.Intent intent = new android.content.Intent(this, ShellKeepAliveService.class);
        stopService(intent);
    }

    @Override
    public final void onCreate(android.os.Bundle savedInstanceState) {
        I_2 systemBarStyle;
        I_2 nightStyle;

        l_2 detectDarkMode = H.e;
        
        int lightTransparentScrim = r_2.a;
        int darkTransparentScrim = r_2.b;

        systemBarStyle = new I_2(0, 0, detectDarkMode);
        nightStyle = new I_2(lightTransparentScrim, darkTransparentScrim, detectDarkMode);

        android.view.View view = getWindow().getDecorView();

        android.content.res.Resources res = view.getResources();
        boolean isDark = (Boolean) detectDarkMode.d(res);

        android.content.res.Resources res2 = view.getResources();
        boolean isDark2 = (Boolean) detectDarkMode.d(res2);

        s_2 barStyler;
        int sdkInt = android.os.Build.VERSION.SDK_INT;
        // One styler per API band: 30 and up, 29, 28, and older.
        if (sdkInt >= 30) {
            barStyler = new v_2();
        } else if (sdkInt >= 29) {
            barStyler = new u_2();
        } else if (sdkInt >= 28) {
            barStyler = new t_2();
        } else {
            barStyler = new s_2();
        }

        android.view.Window win = getWindow();
        barStyler.b(systemBarStyle, nightStyle, win, view, isDark, isDark2);

        android.view.Window win2 = getWindow();
        barStyler.a(win2);

        // Apply the stored screenshot-blocking choice before the UI shows.
        android.content.SharedPreferences prefs = getSharedPreferences("reeve_ui_prefs", android.content.Context.MODE_PRIVATE);
        // Defaults to false, so screenshots stay allowed until the user turns blocking on.
        boolean blocked = prefs.getBoolean("screenshot_blocked", false);
        if (blocked) {
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        }

        // Bar styling and FLAG_SECURE are applied before this call, so the first frame already
        // honours them.
        super.onCreate(savedInstanceState);
        // Runs only after super.onCreate has completed.
        nativeInitContext();
    }
}
