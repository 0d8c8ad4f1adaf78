package com.zenvetro.reeve.mobile;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.security.Key;
import java.security.KeyStore;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Hardware-backed biometric unlock for the credential vault.
 *
 * Once you enable it, you can unlock the vault by fingerprint/face
 * instead of typing the master password — the master password still works
 * as a fallback.
 *
 * How: an AES-GCM key lives in the AndroidKeyStore and is usable only
 * after a successful biometric auth. We seal the secret with it, so the
 * secret is protected by the hardware + invalidated if biometrics change.
 *
 *   - encrypt(activity, secret, cb) — "enable biometric unlock": prompts
 *     for biometrics, seals the secret with a (newly generated) keystore
 *     key, returns the sealed blob to store.
 *   - decrypt(activity, blob, cb) — "biometric unlock": prompts, unseals,
 *     returns the secret to feed the unlock.
 *   - clear() — drop the keystore key.
 *
 * Results are delivered asynchronously via {@link Callback}.
 * BIOMETRIC_STRONG only — no device-credential fallback; the master
 * password covers that.
 *
 * The result callback is held in the static {@link #current} and handed
 * out once via the pendingSuccess/pendingError/pendingCancel helpers.
 * Single pending call at a time.
 */
public final class BiometricVault {

    /** Result delivery. */
    public interface Callback {
        /** The success payload: the sealed blob, the unsealed secret, or "ok" for an identity check. */
        void onSuccess(String result);

        /** A real biometric error worth surfacing to the user. */
        void onError(String message);

        /** Cancelled by the user or the system, or the negative button was pressed. Silent. */
        void onCancel();
    }

    /**
     * Alias shared by generateKey, loadKey, isEnrolled and clear. Renaming it strands any existing
     * key, and blobs sealed with that key can no longer be read.
     */
    private static final String KEY_ALIAS = "com.zenvetro.reeve.mobile.biometric.dek";
    private static final String TRANSFORM = "AES/GCM/NoPadding";
    /**
     * The 128-bit GCM tag length; decrypt passes the same length when it rebuilds the parameters.
     */
    private static final int TAG_BITS = 128;

    /** Auth modes we accept: strong biometrics only. */
    private static final int AUTHENTICATORS =
            BiometricManager.Authenticators.BIOMETRIC_STRONG;

    // Result callback of the one in-flight call; handed out once by take().
    private static Callback current;

    public static final BiometricVault INSTANCE = new BiometricVault();

    private BiometricVault() {}

    // ---------- public API ----------

    /** Whether {@link #verifyIdentity} can be used right now (strong biometrics or device credential). */
    public static boolean canVerifyIdentity(FragmentActivity act) {
        // Device credential counts here, so this can be true while unavailableReason still returns
        // a reason.
        return BiometricManager.from(act).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL) == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /**
     * Ask the user to confirm their identity by strong biometrics or the
     * device credential (no crypto object). Succeeds with "ok".
     */
    public static void verifyIdentity(FragmentActivity act, String reason, Callback cb) {
        // Overwrites any callback still pending, so only the newest call gets a result.
        current = cb;
        act.runOnUiThread(() -> {
            BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle("确认是你本人")
                    .setSubtitle(reason)
                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                    .setConfirmationRequired(false)
                    .build();
            BiometricPrompt.AuthenticationCallback handler = new BiometricPrompt.AuthenticationCallback() {

                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                    pendingSuccess("ok");
                }

                @Override
                public void onAuthenticationError(int errorCode, CharSequence msg) {
                    // Canceled, user-canceled and negative-button codes go to onCancel. Any other
                    // code goes to onError with the platform message.
                    if (errorCode == BiometricPrompt.ERROR_CANCELED || errorCode == BiometricPrompt.ERROR_USER_CANCELED || errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                        pendingCancel();
                    } else {
                        pendingError(String.valueOf(msg));
                    }
                }
            };
            Executor executor = ContextCompat.getMainExecutor(act);
            new BiometricPrompt(act, executor, handler).authenticate(info);
        });
    }

    /**
     * Whether biometric unlock can be offered on this device right now
     * (hardware present, a fingerprint/face enrolled).
     * Returns a reason string only when it CAN'T (so the UI shows a real
     * explanation), or null when it can.
     */
    public static String unavailableReason(FragmentActivity act) {
        // Only BIOMETRIC_STRONG is checked, matching the crypto-bound prompts, so a device
        // credential alone still yields a reason.
        switch (BiometricManager.from(act).canAuthenticate(AUTHENTICATORS)) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                return null;
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                return "还没有录入指纹或面容 —— 先在系统设置里添加";
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                return "这台设备没有可用的指纹/人脸识别硬件";
            case BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED:
                return "系统安全更新后需要重新录入生物识别";
            default:
                return "当前无法使用生物识别";
        }
    }

    /** Whether a biometric key has been enrolled on this device. */
    public static boolean isEnrolled() {
        // Any keystore failure reads as not enrolled. This does not test whether the key is still
        // usable; invalidation only shows up when decrypt initialises the cipher.
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            return ks.containsAlias(KEY_ALIAS);
        } catch (Throwable t) { return false; }
    }

    /** Drop the biometric key (disabling the feature). Idempotent. */
    public static void clear() {
        // Failures are swallowed, so calling this with no key or an unloadable keystore does
        // nothing.
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            ks.deleteEntry(KEY_ALIAS);
        } catch (Throwable ignored) { }
    }

    /** Enable: prompt for biometrics, then seal {@code secret} with the key. */
    public static void encrypt(FragmentActivity act, String secret, Callback cb) {
        // Set first so every failure path below can reach the caller through pendingError.
        current = cb;
        Cipher c;
        try {
            // Generates a fresh key under the same alias each time, replacing the old one. Blobs
            // sealed before this call can no longer be decrypted.
            generateKey();
            c = Cipher.getInstance(TRANSFORM);
            // Encrypt init takes no IV. The keystore picks one, and it is read back after doFinal.
            c.init(Cipher.ENCRYPT_MODE, loadKey());
        } catch (Throwable t) { pendingError("准备加密失败：" + t.getMessage()); return; }
        prompt(act, "启用生物识别解锁", "验证指纹以保存凭据库钥匙", c, active -> {
            try {
                // Works only on the cipher returned by a successful prompt, because the key
                // requires user authentication.
                byte[] ct = active.doFinal(secret.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                String iv  = Base64.encodeToString(active.getIV(), Base64.NO_WRAP);
                String enc = Base64.encodeToString(ct, Base64.NO_WRAP);
                // Format is "iv.ciphertext", both base64 without line breaks; base64 never
                // contains '.'. For example, a 12-byte IV gives 16 chars, and a 10-byte secret
                // gives 26 bytes (10 plus the 16-byte tag), which is 36 chars.
                pendingSuccess(iv + "." + enc);
            } catch (Throwable t) { pendingError("加密失败：" + t.getMessage()); }
        });
    }

    /** Unlock: prompt for biometrics, then unseal {@code blob} ({@code iv.ciphertext}, base64). */
    public static void decrypt(FragmentActivity act, String blob, Callback cb) {
        current = cb;
        // Limit -1 keeps empty trailing parts, so "iv." is two parts, "" is one, and any extra '.'
        // gives more than two. Only exactly two parts proceed.
        String[] parts = blob.split("\\.", -1);
        if (parts.length != 2) { pendingError("生物识别数据已损坏，请用主密码解锁后重新启用"); return; }
        Cipher c;
        try {
            byte[] iv = Base64.decode(parts[0], Base64.NO_WRAP);
            c = Cipher.getInstance(TRANSFORM);
            // An enrollment change surfaces here, before any prompt is shown for an unusable key.
            c.init(Cipher.DECRYPT_MODE, loadKey(), new GCMParameterSpec(TAG_BITS, iv));
        } catch (Throwable t) {
            // Deleting the key makes isEnrolled false, so biometric unlock stays off until it is
            // re-enabled.
            if (t instanceof KeyPermanentlyInvalidatedException) {
                clear(); pendingError("检测到指纹/面容有变动，出于安全生物识别已停用。请用主密码解锁后重新启用。");
            } else { pendingError("准备解密失败：" + t.getMessage()); }
            return;
        }
        prompt(act, "解锁 Reeve", "验证指纹以打开凭据库", c, active -> {
            try {
                // A wrong key or an altered IV or ciphertext fails the GCM tag check here and is
                // reported via onError.
                byte[] pt = active.doFinal(Base64.decode(parts[1], Base64.NO_WRAP));
                pendingSuccess(new String(pt, java.nio.charset.StandardCharsets.UTF_8));
            } catch (Throwable t) { pendingError("解密失败：" + t.getMessage()); }
        });
    }

    // ---------- internals ----------

    private synchronized static Callback take() {
        // Synchronized so only the first result path gets the callback. Later paths see null and
        // deliver nothing.
        Callback c = current;
        current = null;
        return c;
    }

    /** Continuation run with the authenticated Cipher. */
    private interface CipherOk { void run(Cipher c); }

    /**
     * Run a crypto-bound BiometricPrompt on the UI thread, then continue
     * with the now-authorized Cipher (success) or report an error.
     */
    private static void prompt(FragmentActivity act, String title, String subtitle, Cipher cipher, CipherOk onOk) {
        // The prompt is built and shown on the UI thread; the cipher was already initialised on
        // the caller's thread.
        act.runOnUiThread(() -> {
            BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(title)
                    .setSubtitle(subtitle)
                    .setNegativeButtonText("用主密码")
                    .setAllowedAuthenticators(AUTHENTICATORS)
                    .setConfirmationRequired(false)
                    .build();
            BiometricPrompt.AuthenticationCallback cb = new BiometricPrompt.AuthenticationCallback() {
                @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                    // Success without a crypto object leaves no authorized cipher, so it is
                    // reported as an error.
                    BiometricPrompt.CryptoObject co = r.getCryptoObject();
                    Cipher c = co != null ? co.getCipher() : null;
                    if (c == null) { pendingError("生物识别未返回密钥句柄"); return; }
                    // onOk must finish through pendingSuccess or pendingError itself, or the
                    // caller never hears back.
                    onOk.run(c);
                }
                @Override public void onAuthenticationError(int errorCode, CharSequence msg) {
                    // Treat user-driven abort as a silent cancel; surface
                    // anything else.
                    if (errorCode == BiometricPrompt.ERROR_USER_CANCELED
                            || errorCode == BiometricPrompt.ERROR_CANCELED
                            || errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                        pendingCancel();
                    } else {
                        pendingError(String.valueOf(msg));
                    }
                }
            };
            // Main-thread executor for the prompt's callbacks: the platform
            // one on API 28+, a Handler-backed one before that.
            final Executor executor = ContextCompat.getMainExecutor(act);
            // Passing the cipher as a CryptoObject is what lets the auth-bound key work in it
            // after success.
            new BiometricPrompt(act, executor, cb)
                    .authenticate(info, new BiometricPrompt.CryptoObject(cipher));
        });
    }

    /**
     * Each helper delivers at most once; with no pending callback the result is dropped.
     */
    static void pendingSuccess(String r) { Callback c = take(); if (c != null) c.onSuccess(r); }

    static void pendingError(String m) { Callback c = take(); if (c != null) c.onError(m); }

    static void pendingCancel() { Callback c = take(); if (c != null) c.onCancel(); }

    /**
     * No validity duration is set, so every use needs a biometric bound to that cipher. Block mode
     * and padding must match TRANSFORM.
     */
    private static void generateKey() throws Exception {
        KeyGenParameterSpec spec =
                new KeyGenParameterSpec.Builder(
                        KEY_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        // The key only works through an authenticated Cipher.
                        .setUserAuthenticationRequired(true)
                        // Invalidate the key if enrolled biometrics change,
                        // so a new fingerprint/face can't unseal the secret.
                        .setInvalidatedByBiometricEnrollment(true)
                        .build();
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        kg.init(spec);
        kg.generateKey();
    }

    private static SecretKey loadKey() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // The null password is used because keystore entries here have none. A missing alias
        // returns null and falls through to the exception.
        Key k = ks.getKey(KEY_ALIAS, null);
        if (k instanceof SecretKey) return (SecretKey) k;
        throw new IllegalStateException("生物识别密钥不存在");
    }
}
