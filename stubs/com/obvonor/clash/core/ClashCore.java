/*
 * Stand-in for the native proxy engine, which a device loads through JNA. It only keeps the tun
 * descriptor and the package resolver it is handed; it moves no traffic.
 */
package com.obvonor.clash.core;

import com.obvonor.clash.services.PackageResolverCallback;

public final class ClashCore {

    private volatile int tunFd = -1;
    private volatile PackageResolverCallback resolver;

    public void startTun(int fd, PackageResolverCallback resolver) {
        this.tunFd = fd;
        this.resolver = resolver;
    }

    public void stopTun() {
        this.tunFd = -1;
        this.resolver = null;
    }
}
