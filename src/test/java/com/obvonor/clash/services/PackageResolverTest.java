/*
 * Tests PackageResolver.invoke, which takes a protocol, a source and destination address and port,
 * a buffer and its size. It writes the connection owner's package name into the buffer and returns
 * its length, or -1. The owner comes from the connectivity service configured by SystemParts, or,
 * with SDK_INT at 28, from a real loopback connection.
 */
package com.obvonor.clash.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;


import com.obvonor.clash.SystemParts;
import com.sun.jna.Memory;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PackageResolverTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Memory buf = new Memory(64);

    @Test
    public void ownerUidMapsToPackageNameInBuf() {
        SystemParts.connectionOwner(40000, 10123);
        shadowOf(context.getPackageManager()).setPackagesForUid(10123, "com.example.app");
        PackageResolver.INSTANCE.init(context);

        // uid 10123 owns local port 40000 and maps to "com.example.app", whose 15 bytes are copied
        // to the start of buf.
        int n = PackageResolver.INSTANCE.invoke(6, "10.0.0.2", 40000, "1.1.1.1", 443, buf, 64);

        assertEquals(15, n);
        assertEquals("com.example.app", new String(buf.getByteArray(0, n)));
    }

    @Test
    public void everyFailureGivesMinusOne() {
        SystemParts.connectionOwner(40000, 10123);
        // The failure cases, in order: no context; a context but no package for uid 10123; an
        // empty source address; a size of 10, smaller than the 15-byte name; and UDP (17) from
        // port 40001, for which the owner service answers -1.
        ReflectionHelpers.setStaticField(PackageResolver.class, "appContext", null);
        assertEquals(-1, PackageResolver.INSTANCE.invoke(6, "10.0.0.2", 40000, "1.1.1.1", 443, buf, 64));

        PackageResolver.INSTANCE.init(context);
        assertEquals(-1, PackageResolver.INSTANCE.invoke(6, "10.0.0.2", 40000, "1.1.1.1", 443, buf, 64));
        shadowOf(context.getPackageManager()).setPackagesForUid(10123, "com.example.app");
        assertEquals(-1, PackageResolver.INSTANCE.invoke(6, "", 40000, "1.1.1.1", 443, buf, 64));
        assertEquals(-1, PackageResolver.INSTANCE.invoke(6, "10.0.0.2", 40000, "1.1.1.1", 443, buf, 10));
        assertEquals(-1, PackageResolver.INSTANCE.invoke(17, "10.0.0.2", 40001, "1.1.1.1", 53, buf, 64));
    }

    @Test
    public void belowAndroidQProcNetFindsTheOwnerOfALoopbackConnection() throws Exception {
        // The uid that owns this JVM, so the package mapping matches the owner of the sockets
        // opened below.
        int uid = (Integer) Files.getAttribute(Paths.get("/proc/self"), "unix:uid");
        shadowOf(context.getPackageManager()).setPackagesForUid(uid, "com.example.app");
        PackageResolver.INSTANCE.init(context);
        int sdk = Build.VERSION.SDK_INT;
        // 28 lies below Android Q (29). The real value is restored in finally so later tests see
        // the actual level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // The server binds an ephemeral loopback port with a backlog of 1, and the client connects
        // to it. This gives a real connection whose owner is this process's uid.
        try (ServerSocket server = new ServerSocket(0, 1, loopback);
             Socket client = new Socket(loopback, server.getLocalPort())) {
            int n = PackageResolver.INSTANCE.invoke(6, "127.0.0.1", client.getLocalPort(),
                "127.0.0.1", server.getLocalPort(), buf, 64);
            assertEquals(15, n);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
