/*
 * Drives one full on-and-off cycle through the real tile, activity and VPN service under
 * Robolectric. After the tile is added, after the VPN starts and after it stops, the tile's label,
 * state and subtitle are printed.
 */
package com.obvonor.clash;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.service.quicksettings.Tile;

import com.obvonor.clash.services.ClashVpnService;
import com.obvonor.clash.services.VpnTileService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Runs the app as a device would: the QS host binds the tile, the user taps it, grants VPN consent
 * and taps it again. Only the system's part is played here; it prints what the app shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() {
        // Granted first so that establish() returns a descriptor. Without it the service would
        // stop itself and the second print would show the tile off.
        SystemParts.grantVpn();
        SystemParts.QsHost host = new SystemParts.QsHost();
        VpnTileService tileService = SystemParts.bindTile(host);
        ShadowApplication app = shadowOf(tileService.getApplication());
        tileService.onTileAdded();
        tileService.onStartListening();
        print(tileService.getQsTile());

        tileService.onClick();
        // The tile hands its launch to the host as a PendingIntent. The Intent saved inside it is
        // what starts the activity.
        Intent launch = shadowOf(host.started).getSavedIntent();
        TileLaunchActivity activity =
            Robolectric.buildActivity(TileLaunchActivity.class, launch).setup().get();
        // The activity asked for consent, so the test replies RESULT_OK as the user would. That
        // makes onActivityResult start the service.
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        // The service is built from the very intent the activity started, then given startId 1.
        ServiceController<ClashVpnService> vpn = Robolectric
            .buildService(ClashVpnService.class, app.getNextStartedService())
            .create().startCommand(0, 1);
        print(tileService.getQsTile());

        tileService.onClick();
        // The second tap queued the stop intent. Delivering it to the same service as startId 2
        // ends the VPN.
        vpn.withIntent(app.getNextStartedService()).startCommand(0, 2);
        print(tileService.getQsTile());
    }

    private static void print(Tile tile) {
        System.out.println("tile: " + tile.getLabel() + " / "
            + (tile.getState() == Tile.STATE_ACTIVE ? "active" : "inactive")
            + " / " + tile.getSubtitle());
    }
}
