package com.obvonor.clash.security;

public final class SecurityUtils {

    private SecurityUtils() {
    }

    /** Two lower-case hex digits; a negative byte is read unsigned, so -1 gives "ff". */
    public static final String formatByte(Byte value) {
        return String.format("%02x", value);
    }
}
