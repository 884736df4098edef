/*
 * Checks what TileLaunchActivity does once the security gate passes. With consent already given,
 * it starts the VPN service and finishes. With consent refused, it starts nothing. With USB
 * debugging on, it stays open on a warning whose neutral button leads to developer settings.
 */
package com.obvonor.clash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.obvonor.clash.services.ClashVpnService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class TileLaunchActivityTest {

    @Test
    public void consentGivenStartsTheVpnService() {
        // A null prepare result means consent was given earlier, so onCreate calls
        // onActivityResult itself with RESULT_OK.
        ShadowVpnService.setPrepareResult(null);
        TileLaunchActivity activity = Robolectric.setupActivity(TileLaunchActivity.class);
        assertEquals(ClashVpnService.class.getName(),
            shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // USB debugging is off by default, so onActivityResult finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void consentRefusedStartsNothing() {
        Intent consent = new Intent("consent");
        ShadowVpnService.setPrepareResult(consent);
        TileLaunchActivity activity = Robolectric.setupActivity(TileLaunchActivity.class);
        assertEquals(consent, shadowOf(activity).getNextStartedActivityForResult().intent);

        // RESULT_CANCELED skips startForegroundService, so no service intent is recorded.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);

        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void withUsbDebuggingTheWarningStaysAndOpensDeveloperSettings() {
        // With adb_enabled at 1, isAdbEnabled is true, so onActivityResult shows the warning
        // instead of finishing.
        Settings.Global.putInt(
            RuntimeEnvironment.getApplication().getContentResolver(), "adb_enabled", 1);
        ShadowVpnService.setPrepareResult(null);
        TileLaunchActivity activity = Robolectric.setupActivity(TileLaunchActivity.class);
        assertFalse(activity.isFinishing());

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The button's click reaches its handler through the main looper. The looper is idled
        // before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("android.settings.APPLICATION_DEVELOPMENT_SETTINGS",
            shadowOf(activity).getNextStartedActivity().getAction());
    }
}
