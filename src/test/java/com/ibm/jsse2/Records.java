/*
 * Parses what a test's output record wrote back into records, decrypts and MAC-checks records
 * written with the tests' CBC cipher box, and asserts alert and single-record output.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// Reads back the records a test's output record wrote.
final class Records {
    /**
     * The tests' CipherBox is built from these keys, so open can decrypt and check what that box
     * wrote.
     */
    static final SecretKey AES_KEY = new SecretKeySpec(new byte[16], "AES");
    static final SecretKey MAC_KEY = new SecretKeySpec(new byte[32], "HmacSHA256");

    private Records() {
    }

    // Each record as its type followed by its fragment.
    static List<byte[]> split(byte[] written) {
        // Walks the five-byte record headers in turn; a truncated stream throws
        // BufferUnderflowException.
        List<byte[]> records = new ArrayList<>();
        ByteBuffer in = ByteBuffer.wrap(written);
        while (in.hasRemaining()) {
            byte type = in.get();
            // Skips the protocol version.
            in.getShort();
            // The length is read as unsigned, so a length above 32767 does not turn negative.
            byte[] record = new byte[1 + (in.getShort() & 0xFFFF)];
            record[0] = type;
            in.get(record, 1, record.length - 1);
            records.add(record);
        }
        return records;
    }

    static byte[] fragment(byte[] record) {
        return Arrays.copyOfRange(record, 1, record.length);
    }

    // Decrypts a record of the CBC box and checks its MAC.
    static byte[] open(byte[] record, long sequence, ProtocolVersion version) throws Exception {
        byte[] fragment = fragment(record);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        // The first 16 bytes of the fragment are the explicit IV.
        cipher.init(Cipher.DECRYPT_MODE, AES_KEY, new IvParameterSpec(fragment, 0, 16));
        byte[] plain = cipher.doFinal(fragment, 16, fragment.length - 16);
        // The last plaintext byte is the padding length, which excludes itself, hence the + 1; the
        // 32-byte tag sits before the padding. For example, a 1-byte record pads 33 bytes to 48,
        // the last byte is 14, padding is 15, and length is 48 - 15 - 32 = 1.
        int padding = plain[plain.length - 1] + 1;
        int length = plain.length - padding - 32;
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(MAC_KEY);
        // The MAC input starts with the sequence number, type, version and plaintext length, then
        // takes the plaintext.
        mac.update(ByteBuffer.allocate(13).putLong(sequence).put(record[0])
                .put(version.major).put(version.minor).putShort((short) length).array());
        mac.update(plain, 0, length);
        assertArrayEquals(mac.doFinal(), Arrays.copyOfRange(plain, length, length + 32));
        return Arrays.copyOf(plain, length);
    }

    static void assertAlert(byte[] written, byte description) {
        // A fatal (level 2) alert record at version 3.1 with a two-byte body; the description's
        // name serves as the failure message.
        assertArrayEquals(new byte[] {21, 3, 1, 0, 2, 2, description}, written, Alert.describe(description));
    }

    static void assertSingle(byte[] written, int type) {
        assertEquals(1, split(written).size());
        assertEquals(type, split(written).get(0)[0]);
    }
}
