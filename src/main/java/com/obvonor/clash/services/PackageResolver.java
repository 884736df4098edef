package com.obvonor.clash.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.system.OsConstants;
import android.util.Log;

import com.sun.jna.Pointer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

/**
 * Resolves the package name of the app that owns a connection, so the native
 * side can match rules by process name through a JNA callback.
 *
 * The owner uid is looked up in the kernel's connection table and mapped to a
 * package name via PackageManager.
 *
 * Static singleton, not a Service: the application context is stored via [init].
 *
 * Thread safety: may be invoked concurrently. proc-net lookups are independent;
 * ConcurrentHashMap for the package cache; volatile fields for the shared state.
 */
public final class PackageResolver implements PackageResolverCallback {

    private static final String TAG = "PackageResolver";

    private static final int PROTOCOL_TCP = 6;

    private static volatile Context appContext;
    private static volatile boolean loggedFailure = false;
    private static final ConcurrentHashMap<Integer, String> packageCache = new ConcurrentHashMap<>();

    private PackageResolver() {}

    public static final PackageResolver INSTANCE = new PackageResolver();

    /** Stores the application context so the given component itself isn't leaked. */
    public void init(Context context) {
        appContext = context.getApplicationContext();
        // Clearing the cache makes init drop uid-to-package mappings learned before it.
        packageCache.clear();
        loggedFailure = false;
    }

    @Override
    public int invoke(int protocol, String srcIP, int srcPort,
                      String dstIP, int dstPort,
                      Pointer buf, int cap) {
        // Must never throw across the JNA boundary.
        try {
            Context ctx = appContext;
            // A null context means init has not been called yet, so the lookup fails with -1
            // instead of throwing.
            if (ctx == null || buf == null) return -1;
            if (srcIP == null || srcIP.isEmpty() || dstIP == null || dstIP.isEmpty()) return -1;

            int uid = ownerUid(ctx, protocol, srcIP, srcPort, dstIP, dstPort);
            if (uid < 0) return -1;

            String pkg = packageForUid(ctx, uid);
            if (pkg == null) return -1;

            byte[] bytes = pkg.getBytes(StandardCharsets.UTF_8);
            // Names are never truncated: an empty name or one longer than cap gives -1 and nothing
            // is written. For example, "com.example.app" is 15 bytes, so cap 10 gives -1.
            if (bytes.length == 0 || bytes.length > cap) return -1;

            buf.write(0, bytes, 0, bytes.length);
            return bytes.length;
        } catch (Throwable t) {
            // Only the first failure after init is logged, so a fault that repeats on every
            // connection does not flood the log.
            if (!loggedFailure) {
                loggedFailure = true;
                Log.w(TAG, "connection owner lookup failed: " + t.getClass().getSimpleName()
                        + ": " + t.getMessage());
            }
            return -1;
        }
    }

    private int ownerUid(Context ctx, int protocol, String srcIP, int srcPort,
                         String dstIP, int dstPort) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
            if (cm == null) return -1;
            InetSocketAddress src = new InetSocketAddress(InetAddress.getByName(srcIP), srcPort);
            InetSocketAddress dst = new InetSocketAddress(InetAddress.getByName(dstIP), dstPort);
            // Any protocol number other than 6 is looked up as UDP.
            int proto = (protocol == PROTOCOL_TCP) ? OsConstants.IPPROTO_TCP : OsConstants.IPPROTO_UDP;
            return cm.getConnectionOwnerUid(proto, src, dst);
        } else {
            // pre-Q fallback — parse /proc/net/{tcp,udp,tcp6,udp6}.
            return procNetUid(protocol, srcPort, dstPort);
        }
    }

    private String packageForUid(Context ctx, int uid) {
        String cached = packageCache.get(uid);
        if (cached != null) return cached;
        String[] pkgs = ctx.getPackageManager().getPackagesForUid(uid);
        // A shared uid can map to several packages; the first one is reported. Only hits are
        // cached, so an unknown uid queries PackageManager on every call.
        String pkg = (pkgs != null && pkgs.length > 0) ? pkgs[0] : null;
        if (pkg != null) packageCache.put(uid, pkg);
        return pkg;
    }

    private int portOf(String addrColonPort) {
        // The port is the hex text after the first colon. For example, "0100007F:1F90" gives
        // 0x1F90, which is 8080.
        int colon = StringsKt.indexOf(addrColonPort, ':', 0, false);
        if (colon < 0) return -1;
        String portHex = addrColonPort.substring(colon + 1);
        Integer v = StringsKt.toIntOrNull(portHex, 16);
        return v != null ? v : -1;
    }

    /**
     * Pre-Q fallback — parse /proc/net/{tcp,udp,tcp6,udp6} with a linear scan.
     */
    private int procNetUid(int protocol, int srcPort, int dstPort) throws IOException {
        boolean tcp = (protocol == PROTOCOL_TCP);
        List<String> sources = tcp
                ? CollectionsKt.listOf("/proc/net/tcp", "/proc/net/tcp6")
                : CollectionsKt.listOf("/proc/net/udp", "/proc/net/udp6");
        for (String path : sources) {
            File f = new File(path);
            // An unreadable table is skipped, so the scan moves on to the next file rather than
            // failing the lookup.
            if (!f.canRead()) continue;
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8), 8192)) {
                // Skip the header row; each subsequent line is one socket.
                if (reader.readLine() == null) continue;
                String raw;
                while ((raw = reader.readLine()) != null) {
                    String line = StringsKt.trim(raw).toString();
                    String[] cols = line.split("\\s+");
                    // Column 7 holds the uid. Short or malformed lines are skipped, not treated as
                    // errors.
                    if (cols.length < 8) continue;
                    int localPort = portOf(cols[1]);
                    // Rows match on ports only, not addresses, and the first matching row wins.
                    // UDP rows are matched on the local port alone.
                    if (localPort != srcPort) continue;
                    if (tcp) {
                        int remotePort = portOf(cols[2]);
                        if (remotePort != dstPort) continue;
                    }
                    Integer uid = StringsKt.toIntOrNull(cols[7], 10);
                    if (uid != null) return uid;
                }
            }
        }
        // -1 means no row matched in any readable table.
        return -1;
    }
}
