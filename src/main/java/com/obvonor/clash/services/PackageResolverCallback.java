package com.obvonor.clash.services;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;

/**
 * JNA callback that resolves a connection's owning app package.
 *
 * Returns the package-name byte length written into buf on success,
 * -1 on any failure (lookup miss, no context, exception).
 * Failures must never throw across the native boundary.
 */
public interface PackageResolverCallback extends Callback {
    /**
     * Protocol 6 is TCP and anything else is UDP. At most cap bytes are written, with no
     * terminating zero.
     */
    int invoke(
        int protocol,
        String srcIP,
        int srcPort,
        String dstIP,
        int dstPort,
        Pointer buf,
        int cap
    );
}
