/*
 * Shows the VPN's on/off state as a Quick Settings tile and turns each tap into a stop or a
 * launch. A tap while ClashVpnService reports running sends it a STOP action. Otherwise the tile
 * opens TileLaunchActivity, unlocking the device first if it is locked. The state lives in a
 * static flag that other components set through Companion.setVpnActive, which also redraws the
 * tile through the instance recorded in onCreate.
 */
package com.obvonor.clash.services;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;

import com.obvonor.clash.R;
import com.obvonor.clash.TileLaunchActivity;

/**
 * VPN Quick Settings Tile Service
 * 
 * 策略：VPN 运行时点击直接停止；否则 collapse QS panel 并启动 TileLaunchActivity
 */
public final class VpnTileService extends TileService {

    private static final String TAG = "VpnTileService";
    
    // 静态标志，用于跨组件通信
    private static volatile boolean isVpnActive = false;
    /**
     * Non-null only while a tile service object exists, so setVpnActive can redraw it; when null,
     * the next onStartListening redraws instead.
     */
    private static volatile VpnTileService instance = null;
    
    public static final Companion Companion = new Companion();

    public static final class Companion {
        public boolean isVpnActive() {
            return isVpnActive;
        }
        
        public void setVpnActive(boolean active) {
            isVpnActive = active;
            // Read into a local once, so an onDestroy clearing the field between the check and the
            // call cannot cause a null dereference.
            VpnTileService tile = instance;
            if (tile != null) {
                tile.updateTileState();
            }
        }
        
        private Companion() {}
    }

    @Override
    public void onTileAdded() {
        super.onTileAdded();
        updateTileState();
    }

    @Override
    public void onTileRemoved() {
        super.onTileRemoved();
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        // Resyncs the flag from the service each time the tile starts listening, because the flag
        // may not match the service's state at that moment.
        Companion.setVpnActive(ClashVpnService.Companion.isRunning());
        updateTileState();
    }

    @Override
    public void onStopListening() {
        super.onStopListening();
    }

    @Override
    public void onClick() {
        super.onClick();

        boolean running = ClashVpnService.Companion.isRunning();
        if (running) {
            stopVpnDirect();
            return;
        }

        if (isLocked()) {
            unlockAndRun(this::launchTrampoline);
            return;
        }

        launchTrampoline();
    }

    private void launchTrampoline() {
        Intent intent = new Intent(this, TileLaunchActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        try {
            // From Android 14, startActivityAndCollapse takes a PendingIntent, and recent versions
            // require a mutability flag, hence FLAG_IMMUTABLE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                PendingIntent pi = PendingIntent.getActivity(
                    this, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                );
                startActivityAndCollapse(pi);
            } else {
                startActivityAndCollapse(intent);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to launch tile trampoline", e);
        }
    }

    private void stopVpnDirect() {
        try {
            Intent intent = new Intent(this, ClashVpnService.class);
            intent.setAction("com.obvonor.clash.STOP");
            startService(intent);
            // The flag is cleared right after STOP is sent, without waiting for the service, so
            // the tile shows disconnected at once.
            Companion.setVpnActive(false);
        } catch (Exception e) {
            Log.e(TAG, "Failed to stop VPN from tile", e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared only if the field still points here, so a newer instance created before this one
        // is destroyed is kept.
        if (instance == this) {
            instance = null;
        }
    }

    public void updateTileState() {
        Tile tile = getQsTile();
        // Without a tile object there is nothing to draw, so the state waits for a later call.
        if (tile == null) return;

        tile.setIcon(Icon.createWithResource(this, R.drawable.ic_vpn_tile));

        if (isVpnActive) {
            tile.setState(Tile.STATE_ACTIVE);
            tile.setLabel("VPN 已连接");
            tile.setContentDescription("点击断开 VPN");
        } else {
            tile.setState(Tile.STATE_INACTIVE);
            tile.setLabel("VPN 已断开");
            tile.setContentDescription("点击连接 VPN");
        }

        // setSubtitle exists only from Android 10 (API 29).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tile.setSubtitle(isVpnActive ? "Demo云" : "点击启动");
        }

        tile.updateTile();
    }
}
