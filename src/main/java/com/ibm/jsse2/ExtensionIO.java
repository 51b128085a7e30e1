/*
 * Every read first checks the bytes remaining and throws SSLProtocolException, so a short message
 * never reaches the buffer's own underflow error. Writes do no checks at all.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;

import javax.net.ssl.SSLProtocolException;

/**
 * Reads and writes the integers and length-prefixed vectors of handshake messages.
 */
final class ExtensionIO {
    // Whether application data under a CBC cipher is split 1/n-1.
    static boolean splitEnabled = true;

    private ExtensionIO() {
    }

    static int readUint8(ByteBuffer m) throws SSLProtocolException {
        need(m, 1);
        // Masking makes the byte unsigned: 0xFF reads as 255, not -1.
        return m.get() & 0xFF;
    }

    static int readUint16(ByteBuffer m) throws SSLProtocolException {
        need(m, 2);
        return m.getShort() & 0xFFFF;
    }

    static byte[] readBytes8(ByteBuffer m) throws SSLProtocolException {
        return readBytes(m, readUint8(m));
    }

    static byte[] readBytes16(ByteBuffer m) throws SSLProtocolException {
        // On a short vector, the two-byte prefix has already been consumed when need throws, so
        // the buffer position has moved.
        return readBytes(m, readUint16(m));
    }

    static void putUint8(ByteBuffer m, int value) {
        // Only the low 8 bits are kept, so 300 is written as 44.
        m.put((byte) value);
    }

    static void putUint16(ByteBuffer m, int value) {
        m.putShort((short) value);
    }

    static void putBytes16(ByteBuffer m, byte[] bytes) {
        putUint16(m, bytes.length);
        m.put(bytes);
    }

    private static byte[] readBytes(ByteBuffer m, int length) throws SSLProtocolException {
        need(m, length);
        byte[] bytes = new byte[length];
        m.get(bytes);
        return bytes;
    }

    private static void need(ByteBuffer m, int length) throws SSLProtocolException {
        if (m.remaining() < length) {
            throw new SSLProtocolException("need " + length + " bytes, " + m.remaining() + " left");
        }
    }
}
