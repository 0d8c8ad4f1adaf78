/*
 * Returns true only when every listed permission is granted, and stops at the first one that is
 * not; an empty array gives true.
 */
package com.zenvetro.reeve.mobile;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public final class PermissionHelper {
    public static boolean hasAll(Context ctx, String[] permissions) {
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(ctx, p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
