package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The record layer's output buffer. A record is built in buf: the header and
 * the cipher's overhead first, then the fragment, which writeHeader protects.
 */
abstract class OutputRecord extends ByteArrayOutputStream {
    static final int MAX_FRAGMENT = 16384;

    final ReentrantLock lock = new ReentrantLock();
    final ProtocolVersion helloVersion;
    CipherBox writeCipher;
    ProtocolVersion version;
    // The first ClientHello may still go out in SSLv2 format.
    boolean sslV2Pending;
    boolean fragmentPending;
    int remainingLimit;
    private boolean closed;

    OutputRecord(ConnectionContext context, ProtocolVersion helloVersion) {
        this.helloVersion = helloVersion;
        this.sslV2Pending = helloVersion == ProtocolVersion.SSL20Hello;
        context.outputRecord = this;
    }

    abstract void sendAlert(byte level, byte description) throws IOException;

    abstract void writeRecords(byte[] bytes, int offset, int length) throws IOException;

    abstract void sendChangeCipherSpec() throws IOException;

    abstract void writeApplicationData(byte[] bytes, int offset, int length) throws IOException;

    abstract void setOutputStream(OutputStream outputStream);

    boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }

    int fragmentLength(int payload) {
        return Math.min(payload, MAX_FRAGMENT);
    }

    // An SSLv2 record for the ClientHello body: the two-byte length header with
    // the high bit set, then the body, which convertV2 turns into SSLv2 form.
    ByteBuffer wrapHandshake(byte[] body, int offset, int length) {
        int v2Length = SSLv2Support.v2HelloLength(body, offset);
        byte[] record = new byte[2 + Math.max(v2Length, length)];
        record[0] = (byte) (0x80 | (v2Length >> 8));
        record[1] = (byte) v2Length;
        System.arraycopy(body, offset, record, 2, length);
        return ByteBuffer.wrap(record, 0, 2 + v2Length);
    }

    // Protects the fragment that follows the header and the overhead, and
    // fills in the header: type, version, length.
    void writeHeader(CipherBox cipher, byte contentType, int headerSize) throws IOException {
        ProtocolVersion recordVersion = version.isUndefined() ? ProtocolVersion.TLS10 : version;
        int start = headerSize + cipher.getOverhead();
        byte[] fragment = cipher.encrypt(contentType, recordVersion, buf, start, count - start);
        count = headerSize;
        write(fragment, 0, fragment.length);
        buf[0] = contentType;
        buf[1] = recordVersion.major;
        buf[2] = recordVersion.minor;
        buf[3] = (byte) (fragment.length >> 8);
        buf[4] = (byte) fragment.length;
    }
}
