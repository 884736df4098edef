/*
 * Runs the VPN as a foreground service. A start command establishes a tun interface that routes
 * all IPv4 traffic, queues ClashCore.startTun with the descriptor and PackageResolver on a
 * single-thread executor, and marks both this service's running flag and the tile active. The stop
 * action, onRevoke and onDestroy all undo this through stopVpn. The field tun is the one marker of
 * a live session, so a second start or a second stop does nothing.
 */
package com.obvonor.clash.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.obvonor.clash.R;
import com.obvonor.clash.core.ClashCore;

import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * The VPN itself: establishes the tun interface and hands its descriptor, with PackageResolver,
 * to the core. Action "com.obvonor.clash.STOP" (sent by the tile) stops it.
 */
public final class ClashVpnService extends VpnService {

    private static final String TAG = "ClashVpnService";
    public static final String ACTION_STOP = "com.obvonor.clash.STOP";
    private static final String CHANNEL_ID = "vpn";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Static and volatile so that Companion.isRunning can be read by other components and threads
     * without an instance. It is set only after the core task is queued, and cleared in stopVpn.
     */
    private static volatile boolean running = false;

    public static final Companion Companion = new Companion();

    public static final class Companion {
        public boolean isRunning() {
            return running;
        }

        private Companion() {}
    }

    private final Lazy notificationManager = LazyKt.lazy(new ServiceAccessor(this, 0));
    private final Lazy executor = LazyKt.lazy(new ServiceAccessor(this, 1));
    private final Lazy notification = LazyKt.lazy(new ServiceAccessor(this, 2));
    private final Lazy core = LazyKt.lazy(new ServiceAccessor(this, 3));

    /**
     * Non-null exactly while a session is live. startVpn returns at once when it is set, and
     * stopVpn returns at once when it is null.
     */
    private ParcelFileDescriptor tun = null;

    static NotificationManager createNotificationManager(ClashVpnService service) {
        return service.getSystemService(NotificationManager.class);
    }

    static ExecutorService createExecutor(ClashVpnService service) {
        // One worker thread, so startTun runs off the main thread and queued calls run one after
        // another.
        return Executors.newSingleThreadExecutor(new VpnThreadFactory());
    }

    static Notification createNotification(ClashVpnService service) {
        NotificationManager manager = (NotificationManager) service.notificationManager.getValue();
        // IMPORTANCE_LOW keeps this ongoing notification silent.
        manager.createNotificationChannel(
            new NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW));
        return new Notification.Builder(service, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_vpn_tile)
            .setContentTitle("VPN 已连接")
            .setContentText("Demo云")
            .setOngoing(true)
            .build();
    }

    static ClashCore createCore(ClashVpnService service) {
        return new ClashCore();
    }

    static Thread createThread(Runnable r) {
        Thread thread = new Thread(r, "clash-vpn");
        // As a daemon, this thread alone does not keep the JVM running.
        thread.setDaemon(true);
        return thread;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any other action counts as a start request.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopVpn();
        } else {
            startVpn();
        }
        // The system will not restart the service after killing it, so the VPN only comes back
        // through a new start command.
        return START_NOT_STICKY;
    }

    private void startVpn() {
        if (tun != null) return;
        // Called before establishing, so the startForegroundService deadline is met even when
        // establishing fails. The failure path below removes the foreground state again.
        startForeground(NOTIFICATION_ID, (Notification) notification.getValue());
        try {
            tun = new Builder()
                .setSession("VPN")
                .addAddress(InetAddress.getByName("172.19.0.1"), 30)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                .establish();
        } catch (Exception e) {
            // An exception leaves tun null, which falls through to the stop path below.
            Log.e(TAG, "Failed to establish VPN interface", e);
        }
        // establish() gives null when the user has not consented to this VPN.
        if (tun == null) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return;
        }
        // Initialised before the core is handed the resolver, so lookups made from the worker
        // thread find a context.
        PackageResolver.INSTANCE.init(this);
        // The fd is read here on the calling thread. The ParcelFileDescriptor in tun stays the
        // owner and is closed in stopVpn.
        final int fd = tun.getFd();
        final ClashCore clashCore = (ClashCore) core.getValue();
        ((ExecutorService) executor.getValue()).execute(
            () -> clashCore.startTun(fd, PackageResolver.INSTANCE));
        running = true;
        VpnTileService.Companion.setVpnActive(true);
    }

    private void stopVpn() {
        ParcelFileDescriptor pfd = tun;
        if (pfd == null) return;
        // Clearing tun first makes a later onRevoke, onDestroy or repeated stop return at the null
        // check. The core is stopped before the descriptor is closed, so it no longer holds an fd
        // that is about to be closed.
        tun = null;
        ((ClashCore) core.getValue()).stopTun();
        try {
            pfd.close();
        } catch (Exception e) {
            Log.w(TAG, "Failed to close VPN interface", e);
        }
        running = false;
        VpnTileService.Companion.setVpnActive(false);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onRevoke() {
        // The system revokes the VPN, for example when another VPN takes over, and the session is
        // torn down the same way as a stop.
        stopVpn();
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        stopVpn();
        // The isInitialized check avoids building an executor just to shut it down. shutdown lets
        // an already queued startTun finish.
        if (executor.isInitialized()) {
            ((ExecutorService) executor.getValue()).shutdown();
        }
        super.onDestroy();
    }
}
