package com.zenvetro.reeve.mobile;

import androidx.fragment.app.FragmentActivity;

/**
 * Hosts the app's page: a webview whose messages reach the native core through the "ipc" bridge.
 */
public abstract class TauriActivity extends FragmentActivity {
    static {
        System.loadLibrary("app_lib");
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RustWebView webView = new RustWebView(this, "main");
        RustWebViewClient client = new RustWebViewClient();
        webView.setWebViewClient(client);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new Ipc(webView, client), "ipc");
        setContentView(webView);
        webView.loadUrl("http://tauri.localhost/");
    }
}
