package com.ibm.jsse2;

import java.util.Arrays;

/**
 * Turns a TLS ClientHello into the SSLv2 format of a first hello.
 */
final class SSLv2Support {
    private SSLv2Support() {
    }

    // Handshake types are below 128: a first byte with the high bit set
    // starts an SSLv2 record, whose body is still in TLS form.
    static boolean needsV2Translation(byte firstByte) {
        return (firstByte & 0x80) != 0;
    }

    // The size of the SSLv2 ClientHello made from a TLS ClientHello body with
    // an empty session id: type, version, three lengths, specs, challenge.
    static int v2HelloLength(byte[] body, int offset) {
        return 9 + suitesLength(body, offset) / 2 * 3 + 32;
    }

    // The length of the cipher suites that follow version, random and an empty session id.
    private static int suitesLength(byte[] body, int offset) {
        return ((body[offset + 35] & 0xFF) << 8) | (body[offset + 36] & 0xFF);
    }

    // Rewrites the TLS ClientHello body (version, random, empty session id,
    // cipher suites) at buf[offset] into the SSLv2 ClientHello of length bytes.
    static void convertV2(byte[] buf, int offset, int length) {
        byte[] body = Arrays.copyOfRange(buf, offset, offset + length);
        int suitesLength = suitesLength(body, 0);
        int specsLength = suitesLength / 2 * 3;
        int at = offset;
        buf[at++] = 1;                          // client_hello
        buf[at++] = body[0];                    // version
        buf[at++] = body[1];
        buf[at++] = (byte) (specsLength >> 8);
        buf[at++] = (byte) specsLength;
        buf[at++] = 0;                          // session id length
        buf[at++] = 0;
        buf[at++] = 0;                          // challenge length
        buf[at++] = 32;
        for (int i = 0; i < suitesLength; i += 2) {
            buf[at++] = 0;
            buf[at++] = body[37 + i];
            buf[at++] = body[38 + i];
        }
        System.arraycopy(body, 2, buf, at, 32); // the random is the challenge
    }
}
