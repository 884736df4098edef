package com.obvonor.clash;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import com.obvonor.clash.security.AntiDebug;
import com.obvonor.clash.services.ClashVpnService;

/**
 * Launched by the tile while the VPN is off: passes the security gate, asks for VPN consent and
 * starts ClashVpnService. It has no layout.
 */
public final class TileLaunchActivity extends Activity {

    private static final int REQUEST_VPN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On false the root alert or the kill has taken over.
        if (!AntiDebug.INSTANCE.performSecurityCheck(this)) return;
        AntiDebug.INSTANCE.startMonitoring(this);

        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, REQUEST_VPN);
        } else {
            // Consent was given before.
            onActivityResult(REQUEST_VPN, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_VPN) return;
        if (resultCode == RESULT_OK) {
            startForegroundService(new Intent(this, ClashVpnService.class));
        }
        // With USB debugging on, the activity stays so that the warning can be read.
        if (AntiDebug.INSTANCE.isAdbEnabled(this)) {
            AntiDebug.INSTANCE.showAdbWarning(this);
        } else {
            finish();
        }
    }
}
