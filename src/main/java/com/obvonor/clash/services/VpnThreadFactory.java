/*
 * Supplies threads for an executor by handing each Runnable to ClashVpnService.createThread.
 */
package com.obvonor.clash.services;

import java.util.concurrent.ThreadFactory;

public final class VpnThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable r) {
        return ClashVpnService.createThread(r);
    }
}
