/*
 * Stand-in for the app's native core, the JNI library "app_lib" that is not in this repo. Under
 * Robolectric these shadows receive the native calls the Java side makes and keep them in order,
 * so a run can read what the core was handed. It answers nothing and does no work of its own.
 */
package com.zenvetro.reeve.stubs;

import com.zenvetro.reeve.mobile.MainActivity;
import com.zenvetro.reeve.mobile.NativeBiometricCallback;
import com.zenvetro.reeve.mobile.Rust;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

public final class NativeCore {
    /** Each call received: its name, then its arguments. */
    public static final List<List<Object>> received = new ArrayList<>();

    private static void receive(Object... call) {
        received.add(Arrays.asList(call));
    }

    @Implements(value = MainActivity.class, isInAndroidSdk = false)
    public static class MainActivityNatives extends ShadowActivity {
        @Implementation
        protected void nativeInitContext() {
            receive("nativeInitContext");
        }
    }

    @Implements(value = Rust.class, isInAndroidSdk = false)
    public static class RustNatives {
        @Implementation
        protected static void ipc(String webViewId, String url, String message) {
            receive("ipc", webViewId, url, message);
        }
    }

    @Implements(value = NativeBiometricCallback.class, isInAndroidSdk = false)
    public static class BiometricNatives {
        @Implementation
        protected static void nativeSuccess(long id, String result) {
            receive("nativeSuccess", id, result);
        }

        @Implementation
        protected static void nativeError(long id, String message) {
            receive("nativeError", id, message);
        }

        @Implementation
        protected static void nativeCancel(long id) {
            receive("nativeCancel", id);
        }
    }
}
