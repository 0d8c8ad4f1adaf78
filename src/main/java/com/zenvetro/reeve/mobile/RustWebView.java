package com.zenvetro.reeve.mobile;

import android.content.Context;
import android.webkit.WebView;

/** A WebView that carries the id the native core knows it by. */
public class RustWebView extends WebView {
    private final String id;

    public RustWebView(Context context, String id) {
        super(context);
        this.id = id;
    }

    public final String getWebViewId() {
        return id;
    }
}
