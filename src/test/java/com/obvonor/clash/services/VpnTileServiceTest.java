/*
 * Tests VpnTileService against the QS host from SystemParts. The tile is shown off after a resync,
 * and a tap while off hands the launch of TileLaunchActivity to the host, waiting for unlock on a
 * locked device. A tap while on sends the stop action straight to ClashVpnService.
 */
package com.obvonor.clash.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.service.quicksettings.Tile;

import com.obvonor.clash.SystemParts;
import com.obvonor.clash.TileLaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class VpnTileServiceTest {

    private final SystemParts.QsHost host = new SystemParts.QsHost();

    @Test
    public void startListeningResyncsTheTileFromTheService() {
        VpnTileService tileService = SystemParts.bindTile(host);
        // The flag is set true while no VPN service runs. Coming out inactive shows that
        // onStartListening does not keep that flag but takes the state from the service.
        VpnTileService.Companion.setVpnActive(true);

        tileService.onStartListening();

        Tile tile = tileService.getQsTile();
        assertEquals("VPN 已断开", tile.getLabel());
        assertEquals(Tile.STATE_INACTIVE, tile.getState());
        assertEquals("点击启动", tile.getSubtitle());
        assertNotNull(tile.getIcon());
    }

    @Test
    public void tapWhileOffHandsTheLaunchToTheHost() {
        VpnTileService tileService = SystemParts.bindTile(host);
        // The VPN is off by default, so the tap goes through host.startActivity, which stores the
        // PendingIntent.
        tileService.onClick();
        assertEquals(TileLaunchActivity.class.getName(),
            shadowOf(host.started).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void tapOnALockedDeviceLaunchesOnlyAfterUnlock() {
        VpnTileService tileService = SystemParts.bindTile(host);
        // On a locked device, the launch still reaches the host, and the device ends up unlocked.
        shadowOf(tileService).setLocked(true);
        tileService.onClick();
        assertNotNull(host.started);
        assertFalse(tileService.isLocked());
    }

    @Test
    public void tapWhileOnStopsTheVpn() {
        SystemParts.grantVpn();
        // A real service with a granted VPN sets running, so onStartListening shows the connected
        // label.
        ServiceController<ClashVpnService> vpn =
            Robolectric.buildService(ClashVpnService.class).create().startCommand(0, 1);
        VpnTileService tileService = SystemParts.bindTile(host);
        tileService.onStartListening();
        assertEquals("VPN 已连接", tileService.getQsTile().getLabel());

        tileService.onClick();

        // The stop goes out as a started service intent rather than through the host. The tile
        // already shows the disconnected label before the service has handled it.
        Intent stop = shadowOf(tileService.getApplication()).getNextStartedService();
        assertEquals(ClashVpnService.ACTION_STOP, stop.getAction());
        assertEquals("VPN 已断开", tileService.getQsTile().getLabel());
        assertNull(host.started);
        // Only delivering the intent to the service actually stops it and clears running.
        vpn.withIntent(stop).startCommand(0, 2);
        assertFalse(ClashVpnService.Companion.isRunning());
    }
}
