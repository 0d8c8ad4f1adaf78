package com.zenvetro.reeve.mobile;

/** The native core's entry for messages from the page. */
public final class Rust {
    public static native void ipc(String webViewId, String url, String message);
}
