package com.obvonor.clash;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.IConnectivityManager;
import android.net.IVpnManager;
import android.net.connectivity.android.net.ConnectionInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.service.quicksettings.IQSService;

import com.android.internal.net.VpnConfig;
import com.obvonor.clash.services.VpnTileService;

import java.io.File;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowServiceManager;

/** The system's side for tests: the VPN manager, the connection owner table and the QS host. */
public final class SystemParts {

    private SystemParts() {}

    /** establish() gets a real descriptor, as after the user's consent. */
    public static void grantVpn() {
        ShadowServiceManager.addBinderService("vpn_management", IVpnManager.class,
            new IVpnManager.Default() {
                @Override
                public ParcelFileDescriptor establishVpn(VpnConfig config) {
                    try {
                        File tun = File.createTempFile("tun", null);
                        tun.deleteOnExit();
                        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                }
            });
    }

    /** The kernel reports uid as the owner of the connections from localPort. */
    public static void connectionOwner(int localPort, int uid) {
        ShadowServiceManager.addBinderService("connectivity", IConnectivityManager.class,
            new IConnectivityManager.Default() {
                @Override
                public int getConnectionOwnerUid(ConnectionInfo info) {
                    return info.local.getPort() == localPort ? uid : -1;
                }
            });
    }

    /** The QS host: keeps the PendingIntent that the tile asks it to start. */
    public static final class QsHost extends IQSService.Default {
        public PendingIntent started;

        @Override
        public void startActivity(IBinder token, PendingIntent pendingIntent) {
            started = pendingIntent;
        }
    }

    /** Binds the tile service as the QS host does. */
    public static VpnTileService bindTile(QsHost host) {
        Binder binder = new Binder();
        binder.attachInterface(host, "android.service.quicksettings.IQSService");
        Bundle extras = new Bundle();
        extras.putBinder("service", binder);
        extras.putBinder("token", new Binder());
        return Robolectric.buildService(VpnTileService.class, new Intent().putExtras(extras))
            .create().bind().get();
    }
}
