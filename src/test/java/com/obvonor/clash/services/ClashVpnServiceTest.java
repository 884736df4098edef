/*
 * Runs ClashVpnService through a start command with and without a granted VPN. It checks the
 * running flag, the tile's flag, the foreground notification, the package lookup and that the
 * service stops itself.
 */
package com.obvonor.clash.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obvonor.clash.SystemParts;
import com.sun.jna.Memory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ClashVpnServiceTest {

    @Test
    public void startRunsTheVpnAndStopEndsIt() {
        SystemParts.grantVpn();
        SystemParts.connectionOwner(40000, 10123);
        // The resolver's context is cleared so that a successful lookup below can only come from
        // the init call in startVpn.
        ReflectionHelpers.setStaticField(PackageResolver.class, "appContext", null);
        ServiceController<ClashVpnService> controller =
            Robolectric.buildService(ClashVpnService.class).create().startCommand(0, 1);
        ClashVpnService service = controller.get();
        shadowOf(service.getPackageManager()).setPackagesForUid(10123, "com.example.app");

        assertTrue(ClashVpnService.Companion.isRunning());
        assertTrue(VpnTileService.Companion.isVpnActive());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // 15 is the byte length of "com.example.app". The uid 10123 owning local port 40000
        // (protocol 6) maps to that package, and the name is written into the 64-byte buffer.
        assertEquals(15, PackageResolver.INSTANCE.invoke(
            6, "10.0.0.2", 40000, "1.1.1.1", 443, new Memory(64), 64));

        controller.withIntent(new Intent(ClashVpnService.ACTION_STOP)).startCommand(0, 2);
        assertFalse(ClashVpnService.Companion.isRunning());
        assertFalse(VpnTileService.Companion.isVpnActive());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void withoutConsentTheVpnDoesNotRun() {
        // With no grantVpn, establish() gives null. startVpn then removes the foreground state and
        // calls stopSelf, and running never becomes true.
        ClashVpnService service =
            Robolectric.buildService(ClashVpnService.class).create().startCommand(0, 1).get();
        assertFalse(ClashVpnService.Companion.isRunning());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
