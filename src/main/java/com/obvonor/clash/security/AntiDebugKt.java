package com.obvonor.clash.security;

import android.app.Activity;

public final class AntiDebugKt {
    // Flag 2 is ApplicationInfo.FLAG_DEBUGGABLE
    static final boolean isDebugBuild(Activity $this$isDebugBuild) {
        // Any failure reading the flags counts as a release build, so the checks stay enabled.
        try {
            return ($this$isDebugBuild.getApplicationInfo().flags & 2) != 0;
        } catch (Exception e) {
            return false;
        }
    }
}
