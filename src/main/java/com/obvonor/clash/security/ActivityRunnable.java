/*
 * Runnable for the UI thread or a Handler that dispatches on an action code fixed at construction.
 */
package com.obvonor.clash.security;

import android.app.Activity;

public final class ActivityRunnable implements Runnable {
    public final int action;
    public final Activity activity;

    public ActivityRunnable(Activity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Action 0 kills the app via killApp, which is the delayed exit after a security alert;
        // any other value, such as 1 from showAdbWarning, shows the ADB warning dialog.
        switch (this.action) {
            case 0:
                AntiDebug.killApp(this.activity);
                return;
            default:
                AntiDebug.showAdbWarningDialog(this.activity);
                return;
        }
    }
}
