package com.obvonor.clash.services;

import kotlin.jvm.functions.Function0;

/** Produces one of ClashVpnService's values, selected by kind. */
public final class ServiceAccessor implements Function0 {
    public final int kind;
    public final ClashVpnService service;

    public ServiceAccessor(ClashVpnService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final Object invoke() {
        // Kinds 0 to 2 select the notification manager, the executor and the notification. Any
        // other kind, including negative ones, produces the core.
        switch (this.kind) {
            case 0:
                return ClashVpnService.createNotificationManager(this.service);
            case 1:
                return ClashVpnService.createExecutor(this.service);
            case 2:
                return ClashVpnService.createNotification(this.service);
            default:
                return ClashVpnService.createCore(this.service);
        }
    }
}
