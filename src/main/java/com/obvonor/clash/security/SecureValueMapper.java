package com.obvonor.clash.security;

import kotlin.jvm.functions.Function1;
import kotlin.random.Random;

/**
 * Function chosen by kind. 0 formats the Byte input through SecurityUtils, and any other value
 * ignores the input.
 */
public final class SecureValueMapper implements Function1 {
    public final int kind;

    public SecureValueMapper(int kind) {
        this.kind = kind;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return SecurityUtils.formatByte((Byte) obj);
            default:
                // nextInt(2147418112) yields 0..2147418111, and adding 65536 gives
                // 65536..2147483647, so the result never overflows.
                return Random.Default.nextInt(2147418112) + 65536;
        }
    }
}
