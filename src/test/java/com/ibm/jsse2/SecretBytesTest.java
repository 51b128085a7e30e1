/*
 * Tests SecretBytes: random 32-byte or empty values, equality and hash by content, hex toString,
 * and the length check.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.SecureRandom;
import java.util.HexFormat;

import javax.net.ssl.SSLProtocolException;

import org.junit.jupiter.api.Test;

class SecretBytesTest {
    @Test
    void holdsRandomBytesAndComparesByContent() throws Exception {
        SecureRandom random = new SecureRandom();
        // true gives 32 random bytes; false gives an empty value.
        SecretBytes first = new SecretBytes(true, random);
        SecretBytes second = new SecretBytes(true, random);
        assertEquals(32, first.length());
        assertFalse(first.equals(second));

        // A copy built from the bytes must equal the original and share its hash code, so equality
        // goes by content.
        SecretBytes copy = new SecretBytes(first.getBytes());
        assertArrayEquals(first.getBytes(), copy.getBytes());
        assertEquals(first, copy);
        assertEquals(first.hashCode(), copy.hashCode());
        assertEquals(HexFormat.of().formatHex(first.getBytes()), first.toString());
        // checkLength(0) passes for 32 bytes, while a 33-byte value throws SSLProtocolException.
        assertDoesNotThrow(() -> first.checkLength(0));

        assertEquals(0, new SecretBytes(false, random).length());
        assertEquals("", new SecretBytes(false, random).toString());
        assertThrows(SSLProtocolException.class, () -> new SecretBytes(new byte[33]).checkLength(0));
        assertNotEquals(first, new SecretBytes(new byte[32]));
    }
}
