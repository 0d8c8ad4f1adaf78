package com.zenvetro.reeve.mobile;

import A.j_2;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PermissionHelper {
    /**
     * True only if every permission is granted; an empty array yields true.
     */
    public static boolean hasAll(Context ctx, String[] permissions) {
        for (String p : permissions) {
            if (j_2.a(ctx, p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
