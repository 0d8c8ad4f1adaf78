package com.zenvetro.reeve.mobile;

/**
 * Forwards a BiometricVault result to native code, tagged with the id of
 * the native request it belongs to.
 */
public final class NativeBiometricCallback implements BiometricVault.Callback {
    public static final Companion Companion = new Companion();
    /**
     * Pairs every result with its native request. BiometricVault calls at most one of the three
     * methods for a given callback.
     */
    private final long id;

    public NativeBiometricCallback(long id) {
        this.id = id;
    }

    public static final native void nativeSuccess(long id, String result);

    public static final native void nativeError(long id, String message);

    public static final native void nativeCancel(long id);

    @Override public void onSuccess(String result) {
        nativeSuccess(id, result);
    }

    @Override public void onError(String message) {
        nativeError(id, message);
    }

    @Override public void onCancel() {
        nativeCancel(id);
    }

    public static final class Companion {
    }
}
