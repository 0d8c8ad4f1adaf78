/*
 * Relays each non-null string that page script posts through postMessage to Rust.ipc, tagged with
 * the web view's id and current URL.
 */
package com.zenvetro.reeve.mobile;

import android.webkit.JavascriptInterface;

public final class Ipc {
  public final RustWebView webView;
  public final RustWebViewClient webViewClient;

  public Ipc(RustWebView webView, RustWebViewClient webViewClient) {
    this.webView = webView;
    this.webViewClient = webViewClient;
  }

  @JavascriptInterface
  public final void postMessage(String message) {
    if (message != null) {
        Rust.ipc(webView.getWebViewId(), webViewClient.currentUrl, message);
    }
  }
}
