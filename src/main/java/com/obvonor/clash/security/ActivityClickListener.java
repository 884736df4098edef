/*
 * Dialog button listener that routes a click to one of two AntiDebug handlers, chosen by the
 * action code fixed when the listener is built.
 */
package com.obvonor.clash.security;

import android.app.Activity;
import android.content.DialogInterface;

public final class ActivityClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Activity activity;

    public ActivityClickListener(Activity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Action 0 ends the app through onSecurityExit; every other value, such as the 1 used by
        // the ADB warning's neutral button, opens developer settings.
        switch (this.action) {
            case 0:
                AntiDebug.onSecurityExit(this.activity, dialogInterface, which);
                return;
            default:
                AntiDebug.openDeveloperSettings(this.activity, dialogInterface, which);
                return;
        }
    }
}
