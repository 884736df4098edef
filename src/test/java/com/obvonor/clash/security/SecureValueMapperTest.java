/*
 * Pins down SecureValueMapper's two kinds. Kind 0 turns a byte into two lower-case hex digits,
 * reading negative bytes unsigned (-1 gives "ff"). Kind 1 accepts a null argument and returns an
 * Integer of at least 65536.
 */
package com.obvonor.clash.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SecureValueMapperTest {

    @Test
    public void kindZeroGivesHexDigitsOtherKindsARandomNumberFrom65536() {
        SecureValueMapper hex = new SecureValueMapper(0);
        assertEquals("0a", hex.invoke((byte) 10));
        assertEquals("ff", hex.invoke((byte) -1));

        int random = (Integer) new SecureValueMapper(1).invoke(null);
        assertTrue(random >= 65536);
    }
}
