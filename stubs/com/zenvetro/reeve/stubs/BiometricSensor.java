/*
 * Stand-in for the biometric sensor and the system prompt: a shadow of the platform BiometricPrompt
 * that holds the pending authentication and lets a run act as the user. It answers nothing by
 * itself: the run touches a recognised finger, cancels, or makes the sensor fail.
 */
package com.zenvetro.reeve.stubs;

import android.hardware.biometrics.BiometricPrompt;
import android.hardware.biometrics.BiometricPrompt.AuthenticationCallback;
import android.hardware.biometrics.BiometricPrompt.AuthenticationResult;
import android.hardware.biometrics.BiometricPrompt.CryptoObject;
import android.os.Build;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = BiometricPrompt.class, minSdk = Build.VERSION_CODES.P)
public class BiometricSensor {
    private static CryptoObject pendingCrypto;
    private static Executor pendingExecutor;
    private static AuthenticationCallback pendingCallback;

    @Resetter
    public static void reset() {
        pendingCrypto = null;
        pendingExecutor = null;
        pendingCallback = null;
    }

    @Implementation
    protected void authenticate(CancellationSignal cancel, Executor executor, AuthenticationCallback callback) {
        authenticate(null, cancel, executor, callback);
    }

    @Implementation
    protected void authenticate(CryptoObject crypto, CancellationSignal cancel, Executor executor,
            AuthenticationCallback callback) {
        pendingCrypto = crypto;
        pendingExecutor = executor;
        pendingCallback = callback;
    }

    /** A recognised finger: success, handing back the CryptoObject the prompt was given. */
    public static void touchRecognisedFinger() {
        AuthenticationResult result =
                new AuthenticationResult(pendingCrypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
        answer(callback -> callback.onAuthenticationSucceeded(result));
    }

    /** The user dismisses the prompt. */
    public static void cancel() {
        fail(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "已取消");
    }

    /** The sensor or the system ends the prompt with an error. */
    public static void fail(int code, String message) {
        answer(callback -> callback.onAuthenticationError(code, message));
    }

    private interface Answer { void to(AuthenticationCallback callback); }

    private static void answer(Answer answer) {
        AuthenticationCallback callback = pendingCallback;
        Executor executor = pendingExecutor;
        if (callback == null) throw new IllegalStateException("no prompt is showing");
        reset();
        executor.execute(() -> answer.to(callback));
    }
}
