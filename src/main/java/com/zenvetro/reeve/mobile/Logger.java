/*
 * Builds log tags: tag() gives "Tauri", and tag("a", "b") gives "Tauri/a/b".
 */
package com.zenvetro.reeve.mobile;

import android.text.TextUtils;

public final class Logger {
    public static final class Companion {
        public static String tag(String... args) {
            if (args.length == 0) return "Tauri";
            else return "Tauri/" + TextUtils.join("/", args);
        }
    }
}
