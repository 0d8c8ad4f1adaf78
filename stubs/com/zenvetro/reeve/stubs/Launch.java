/*
 * The start: launches MainActivity as a device does (create, start, resume) under Robolectric,
 * with the stand-ins in this folder, and prints what came up. The README's start command runs it;
 * `mvn test` does not.
 */
package com.zenvetro.reeve.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.zenvetro.reeve.mobile.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        WebView webView = (WebView) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
        int flags = app.getWindow().getAttributes().flags;
        System.out.println("page: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("FLAG_SECURE: " + ((flags & WindowManager.LayoutParams.FLAG_SECURE) != 0));
        System.out.println("native core received: " + NativeCore.received);
    }
}
