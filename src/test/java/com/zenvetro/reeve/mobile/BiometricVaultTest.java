/*
 * Exercises BiometricVault under Robolectric, using the in-memory keystore provider and the
 * scripted biometric sensor. Each test starts a vault call and drains the main looper so the
 * prompt is shown. It then plays the user's answer through BiometricSensor and drains again so the
 * posted callback runs. The shared record callback writes a prefixed string into result, and the
 * assertions read that string. setUp empties the key map, the sensor and the native-call log, then
 * registers the provider before building the activity; tearDown removes the provider again.
 */
package com.zenvetro.reeve.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;

import com.zenvetro.reeve.stubs.AndroidKeyStoreProvider;
import com.zenvetro.reeve.stubs.BiometricSensor;
import com.zenvetro.reeve.stubs.NativeCore;

import java.security.Security;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

@RunWith(RobolectricTestRunner.class)
public class BiometricVaultTest {
    private MainActivity app;
    private String result;

    /**
     * Keeps only the last outcome, prefixed by its kind, so one string assertion checks both which
     * callback fired and its payload; every new answer overwrites it.
     */
    private final BiometricVault.Callback record = new BiometricVault.Callback() {
        @Override public void onSuccess(String r) { result = "success:" + r; }
        @Override public void onError(String message) { result = "error:" + message; }
        @Override public void onCancel() { result = "cancel"; }
    };

    @Before
    public void setUp() {
        NativeCore.received.clear();
        AndroidKeyStoreProvider.keys.clear();
        BiometricSensor.reset();
        // Security.addProvider ignores a provider whose name is already installed, so tearDown's
        // removal is what lets each test register a fresh instance.
        Security.addProvider(new AndroidKeyStoreProvider());
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        Security.removeProvider("AndroidKeyStore");
    }

    /** Lets the prompt and the callbacks it posts run. */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Asks the user to confirm their identity, then lets the user answer the prompt. */
    private void verify(BiometricVault.Callback cb, Runnable user) {
        BiometricVault.verifyIdentity(app, "导出", cb);
        idle();
        user.run();
        idle();
    }

    /**
     * Encrypts the secret, lets the prompt show, touches a recognised finger and returns the
     * recorded outcome, which on success is "success:" followed by the blob.
     */
    private String enable(String secret) {
        BiometricVault.encrypt(app, secret, record);
        idle();
        BiometricSensor.touchRecognisedFinger();
        idle();
        return result;
    }

    /**
     * Clears result first so that a decrypt failing without any prompt can be told apart: its
     * result is already set after the first idle, and no finger is touched, because answering with
     * no pending prompt throws.
     */
    private String unlock(String blob) {
        result = null;
        BiometricVault.decrypt(app, blob, record);
        idle();
        if (result == null) {
            BiometricSensor.touchRecognisedFinger();
            idle();
        }
        return result;
    }

    @Test
    public void availabilityFollowsTheBiometricManager() {
        assertNull(BiometricVault.unavailableReason(app));
        assertTrue(BiometricVault.canVerifyIdentity(app));
        ShadowBiometricManager sensor = Shadow.extract(app.getSystemService(BiometricManager.class));
        sensor.setCanAuthenticate(false);
        assertEquals("这台设备没有可用的指纹/人脸识别硬件", BiometricVault.unavailableReason(app));
        assertFalse(BiometricVault.canVerifyIdentity(app));
        // Robolectric's shadow answers any other authenticator type as the result code.
        sensor.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
        assertEquals("还没有录入指纹或面容 —— 先在系统设置里添加", BiometricVault.unavailableReason(app));
    }

    @Test
    public void verifyIdentityReportsSuccessCancelOrError() {
        // verify can run several times in a row because each answer clears the sensor's pending
        // prompt before the callback runs.
        verify(record, BiometricSensor::touchRecognisedFinger);
        assertEquals("success:ok", result);
        verify(record, BiometricSensor::cancel);
        assertEquals("cancel", result);
        verify(record, () -> BiometricSensor.fail(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "尝试次数过多"));
        assertEquals("error:尝试次数过多", result);
    }

    @Test
    public void enableThenUnlockGivesTheSecretBack() {
        assertFalse(BiometricVault.isEnrolled());
        // Strips the "success:" prefix, leaving a blob that the pattern below expects as two
        // Base64 parts joined by one dot.
        String blob = enable("master password").substring("success:".length());
        assertTrue(blob.matches("[A-Za-z0-9+/=]+\\.[A-Za-z0-9+/=]+"));
        assertTrue(BiometricVault.isEnrolled());
        assertEquals("success:master password", unlock(blob));
    }

    @Test
    public void unlockRejectsDamagedOrAlteredBlobsAndCancels() {
        String blob = enable("master password").substring("success:".length());
        // A blob with an extra dot, or with no dot at all, gives the corrupted-data message rather
        // than a decryption error.
        assertEquals("error:生物识别数据已损坏，请用主密码解锁后重新启用", unlock(blob + ".x"));
        assertEquals("error:生物识别数据已损坏，请用主密码解锁后重新启用", unlock("nodot"));
        // The first ciphertext character holds six whole bits; a late one may be only padding.
        int at = blob.indexOf('.') + 1;
        // Swaps the first ciphertext character between A and B, so unlock reports a decryption
        // failure rather than the corrupted-data message.
        String altered = blob.substring(0, at) + (blob.charAt(at) == 'A' ? 'B' : 'A') + blob.substring(at + 1);
        assertTrue(unlock(altered).startsWith("error:解密失败："));
        // The intact blob is decrypted again, but the prompt is cancelled this time, which gives
        // cancel rather than an error.
        BiometricVault.decrypt(app, blob, record);
        idle();
        BiometricSensor.cancel();
        idle();
        assertEquals("cancel", result);
    }

    @Test
    public void clearDisablesAndUnlockReportsTheMissingKey() {
        String blob = enable("master password").substring("success:".length());
        BiometricVault.clear();
        assertFalse(BiometricVault.isEnrolled());
        // After clear the blob is still well formed, but its key is gone from the store, so the
        // failure comes while preparing to decrypt.
        assertEquals("error:准备解密失败：生物识别密钥不存在", unlock(blob));
    }

    @Test
    public void nativeCallbackHandsTheResultToTheCoreWithItsId() {
        // Ids 7 and 9 go through the prompt, while 8 fails at once on the malformed blob with no
        // idle or touch.
        verify(new NativeBiometricCallback(7), BiometricSensor::touchRecognisedFinger);
        BiometricVault.decrypt(app, "nodot", new NativeBiometricCallback(8));
        verify(new NativeBiometricCallback(9), BiometricSensor::cancel);
        // Entry 0 is the nativeInitContext made when setUp built the activity, so the three
        // outcomes sit at indexes 1 to 3 in call order; the ids are longs, hence 7L.
        assertEquals(List.of(List.of("nativeSuccess", 7L, "ok"),
                List.of("nativeError", 8L, "生物识别数据已损坏，请用主密码解锁后重新启用"),
                List.of("nativeCancel", 9L)), NativeCore.received.subList(1, 4));
    }
}
