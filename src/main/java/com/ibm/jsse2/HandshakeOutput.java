/*
 * Buffers a handshake message in memory through big-endian writers. flush moves the buffered bytes
 * into the output record as records and then clears the buffer.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Collects handshake messages; flush hands them to the connection's output record.
 */
final class HandshakeOutput extends ByteArrayOutputStream {
    private final ConnectionContext context;

    HandshakeOutput(ConnectionContext context) {
        this.context = context;
    }

    void writeByte(int value) {
        write(value);
    }

    void writeShort(int value) {
        // High byte first, so 0x1234 is written as 12 34; write keeps only the low 8 bits of each
        // value.
        write(value >> 8);
        write(value);
    }

    void writeBytes8(byte[] bytes) {
        write(bytes.length);
        write(bytes, 0, bytes.length);
    }

    void writeBytes16(byte[] bytes) {
        writeShort(bytes.length);
        write(bytes, 0, bytes.length);
    }

    @Override
    public void flush() throws IOException {
        if (count > 0) {
            // Requires context.outputRecord to be set; the record is flushed even when nothing was
            // buffered.
            context.outputRecord.writeRecords(buf, 0, count);
            reset();
        }
        context.outputRecord.flush();
    }
}
