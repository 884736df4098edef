/*
 * Reports whether the running app was built debuggable, read from the flags in its
 * ApplicationInfo.
 */
package com.obvonor.clash.security;

import android.app.Activity;
import android.content.pm.ApplicationInfo;

public final class AntiDebugKt {
    static final boolean isDebugBuild(Activity activity) {
        try {
            // Any failure is treated as a release build, which keeps the security checks active.
            return (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }
}
