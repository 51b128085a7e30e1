/*
 * Frames outgoing SSL/TLS records and writes them to an output stream. Handshake bytes build up in
 * the inherited buffer `buf` and are cut into fragments of at most `getFragmentSize()`. Alerts,
 * change-cipher-spec and application data are each written out as their own records at once.
 * `count` is the shared write position in `buf`. Each record keeps room before its body for the
 * 5-byte header plus the cipher overhead, and `writeHeader` fills that space in before the send.
 * Every public path holds `lock`, and `setOutputStream` must run before any write because the
 * stream starts out null.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLHandshakeException;

final class SSLOutputRecord
        extends OutputRecord
        implements RecordWriter {
    /**
     * Destination for framed records; stays null until `setOutputStream` supplies it.
     */
    private OutputStream outputStream;

    SSLOutputRecord(ConnectionContext connectionContext) {
        this(connectionContext, null);
    }

    /**
     * Without a cipher, records go out under `CipherBox.NULL`. The version stays `NONE` and the
     * write limit starts at the same constant difference that later caps `getMaxPayload`.
     */
    SSLOutputRecord(ConnectionContext connectionContext, CipherBox cipherBox) {
        super(connectionContext, SSLConfig.defaultConfig.getProtocol());
        this.outputStream = null;
        this.writeCipher = (cipherBox == null) ? CipherBox.NULL : cipherBox;
        this.remainingLimit = 20416 - 3707;
        this.version = ProtocolVersion.NONE;
    }

    @Override
    void sendAlert(byte level, byte description) throws IOException {
        this.lock.lock();
        try {
            if (this.isClosed()) {
                if (SSLLogger.isOn && SSLLogger.isOn(SSLOutputRecord.strings[19])) {
                    SSLLogger.warning(SSLOutputRecord.strings[21] + Alert.describe(description));
                }
                return;
            }
            // Places the write position just past the reserved header and overhead, so the two
            // alert bytes land where the record body starts.
            this.count = 5 + this.writeCipher.getOverhead();
            this.write(level);
            this.write(description);
            if (SSLLogger.isOn && SSLLogger.isOn(SSLOutputRecord.strings[23])) {
                // `count - 5` is the record length after the header, which includes any cipher
                // overhead.
                SSLLogger.fine(SSLOutputRecord.strings[22] + this.version + " " + ContentType.ALERT.name + "" + Alert.describe(description) + SSLOutputRecord.strings[18] + (this.count - 5));
            }
            this.writeHeader(this.writeCipher, ContentType.ALERT.id, 5);
            this.outputStream.write(this.buf, 0, this.count);
            this.outputStream.flush();
            if (SSLLogger.isOn && SSLLogger.isOn(SSLOutputRecord.strings[20])) {
                SSLLogger.fine(SSLOutputRecord.strings[24], new ByteArrayInputStream(this.buf, 0, this.count));
            }
            // Resetting to zero marks the buffer empty, so a later `flush` sends nothing for this
            // alert.
            this.count = 0;
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    void writeRecords(byte[] bytes, int offset, int length) throws IOException {
        this.lock.lock();
        try {
            if (this.isClosed()) {
                if (SSLLogger.isOn && SSLLogger.isOn(SSLOutputRecord.strings[25])) {
                    SSLLogger.warning(SSLOutputRecord.strings[28], ByteBuffer.wrap(bytes, offset, length));
                }
                return;
            }
            // The pending SSLv2 hello flag is consumed on the first handshake write.
            if (this.sslV2Pending) {
                this.sslV2Pending = false;
                // The byte at offset 4+2+32 comes after the 4-byte handshake header, the 2-byte
                // client version and the 32-byte random, which makes it the session ID length.
                // Only a ClientHello with an empty session ID takes the SSLv2-hello path.
                if ((this.helloVersion == ProtocolVersion.SSL20Hello) && bytes[offset] == HandshakeType.CLIENT_HELLO.id && bytes[offset + 4 + 2 + 32] == 0) {
                    // Skips the 4-byte handshake header before wrapping, and the wrapped record is
                    // then sent as a whole and not buffered.
                    final ByteBuffer v2Record = this.wrapHandshake(bytes, offset + 4, length - 4);
                    final byte[] v2Bytes = v2Record.array();
                    final int limit = v2Record.limit();
                    SSLv2Support.convertV2(v2Bytes, 2, limit - 2);
                    if (SSLLogger.isOn && SSLLogger.isOn(SSLOutputRecord.strings[26])) {
                        SSLLogger.fine(SSLOutputRecord.strings[31] + limit);
                    }
                    this.outputStream.write(v2Bytes, 0, limit);
                    this.outputStream.flush();
                    if (SSLLogger.isOn && SSLLogger.isOn(SSLOutputRecord.strings[33])) {
                        SSLLogger.fine(SSLOutputRecord.strings[30], new ByteArrayInputStream(v2Bytes, 0, limit));
                    }
                    return;
                }
            }
            if (SSLv2Support.needsV2Translation(bytes[0])) {
                SSLv2Support.convertV2(bytes, offset, length);
            }
            final int fragmentSize = this.getFragmentSize();
            final int fragmentStart = 5 + this.writeCipher.getOverhead();
            // A zero count means nothing is buffered, so a new fragment starts after the reserved
            // header space.
            if (this.count == 0) {
                this.count = fragmentStart;
            }
            // If the buffered bytes plus this input stay strictly below one fragment, they are
            // only appended and nothing is sent until later writes or `flush`.
            if (this.count - fragmentStart < fragmentSize - length) {
                this.write(bytes, offset, length);
                return;
            }
            // Fills the current fragment and sends it whenever it reaches `fragmentSize`. For
            // example, with a fragment size of 100, 30 bytes buffered and 150 new bytes, the first
            // pass adds 70 and sends a full fragment. The second pass adds the last 80, and they
            // stay buffered because 80 is below 100.
            for (int end = offset + length, chunk; offset < end; offset += chunk) {
                final int pending = end - offset + (this.count - fragmentStart);
                chunk = Math.min(fragmentSize, pending) - (this.count - fragmentStart);
                this.write(bytes, offset, chunk);
                // A pending total that equals `fragmentSize` still goes through and is sent, so
                // only a strictly smaller remainder stays buffered.
                if (pending < fragmentSize) {
                    break;
                }
                if (SSLLogger.isOn && SSLLogger.isOn(SSLOutputRecord.strings[32])) {
                    SSLLogger.fine(SSLOutputRecord.strings[27] + this.version + " " + ContentType.HANDSHAKE.name + SSLOutputRecord.strings[29] + (this.count - 5));
                }
                this.writeHeader(this.writeCipher, ContentType.HANDSHAKE.id, 5);
                this.outputStream.write(this.buf, 0, this.count);
                this.outputStream.flush();
                if (SSLLogger.isOn && SSLLogger.isOn(SSLOutputRecord.strings[34])) {
                    SSLLogger.fine(SSLOutputRecord.strings[35], new ByteArrayInputStream(this.buf, 0, this.count));
                }
                // Starts the next fragment right after the reserved space and not at zero, which
                // keeps the buffer marked as in use for later writes.
                this.count = fragmentStart;
            }
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    void sendChangeCipherSpec() throws IOException {
        this.lock.lock();
        try {
            if (this.isClosed()) {
                if (SSLLogger.isOn && SSLLogger.isOn(SSLOutputRecord.strings[3])) {
                    SSLLogger.warning(SSLOutputRecord.strings[0]);
                }
                return;
            }
            this.count = 5 + this.writeCipher.getOverhead();
            // The change-cipher-spec body is the single byte 1. This method writes to the stream
            // but does not flush it.
            this.write(1);
            this.writeHeader(this.writeCipher, ContentType.CHANGE_CIPHER_SPEC.id, 5);
            this.outputStream.write(this.buf, 0, this.count);
            if (SSLLogger.isOn && SSLLogger.isOn(SSLOutputRecord.strings[2])) {
                SSLLogger.fine(SSLOutputRecord.strings[1], new ByteArrayInputStream(this.buf, 0, this.count));
            }
            this.count = 0;
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public void flush() throws IOException {
        this.lock.lock();
        try {
            // Returns when only the reserved header space or nothing is buffered, so an empty
            // handshake record is never sent.
            if (this.count <= 5 + this.writeCipher.getOverhead()) {
                return;
            }
            if (SSLLogger.isOn && SSLLogger.isOn(SSLOutputRecord.strings[8])) {
                SSLLogger.fine(SSLOutputRecord.strings[4] + this.version + " " + ContentType.HANDSHAKE.name + SSLOutputRecord.strings[7] + (this.count - 5));
            }
            this.writeHeader(this.writeCipher, ContentType.HANDSHAKE.id, 5);
            this.outputStream.write(this.buf, 0, this.count);
            this.outputStream.flush();
            if (SSLLogger.isOn && SSLLogger.isOn(SSLOutputRecord.strings[5])) {
                SSLLogger.fine(SSLOutputRecord.strings[6], new ByteArrayInputStream(this.buf, 0, this.count));
            }
            this.count = 0;
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    void writeApplicationData(byte[] bytes, int offset, int length) throws IOException {
        this.lock.lock();
        try {
            if (this.isClosed()) {
                throw new SocketException(SSLOutputRecord.strings[16]);
            }
            // Application data is refused until a real cipher engine is installed, which means
            // before the handshake has set up keys.
            if (this.writeCipher.engine.isNull()) {
                if (SSLLogger.isOn && SSLLogger.isOn(SSLOutputRecord.strings[12])) {
                    SSLLogger.fine(SSLOutputRecord.strings[13]);
                }
                throw new SSLHandshakeException(SSLOutputRecord.strings[9]);
            }
            boolean first = true;
            final int end = offset + length;
            while (offset < end) {
                int payload;
                if (this.remainingLimit > 0) {
                    // A positive `remainingLimit` bounds the payload through the cipher's
                    // overhead-aware maximum, and `MAX_FRAGMENT` caps the result. Otherwise
                    // `MAX_FRAGMENT` alone applies.
                    payload = this.writeCipher.getMaxPayload(Math.min(20416 - 3707, this.remainingLimit), 5);
                    payload = Math.min(payload, MAX_FRAGMENT);
                }
                else {
                    payload = MAX_FRAGMENT;
                }
                final int fragmentLength = this.fragmentLength(payload);
                int chunk;
                // When a split is required, the first record carries only one byte. For example,
                // 5000 bytes with a fragment length of 4096 go out as records of 1, 4096 and 903
                // bytes.
                if (first && this.isSplitRequired()) {
                    chunk = 1;
                    first = false;
                }
                else {
                    chunk = Math.min(fragmentLength, end - offset);
                }
                final int fragmentStart = 5 + this.writeCipher.getOverhead();
                // Unlike handshake writes, each application-data chunk starts a fresh record, so
                // no data carries over between calls.
                this.count = fragmentStart;
                this.write(bytes, offset, chunk);
                if (SSLLogger.isOn && SSLLogger.isOn(SSLOutputRecord.strings[10])) {
                    SSLLogger.fine(SSLOutputRecord.strings[15] + this.version + " " + ContentType.APPLICATION_DATA.name + SSLOutputRecord.strings[17] + (this.count - fragmentStart));
                }
                this.writeHeader(this.writeCipher, ContentType.APPLICATION_DATA.id, 5);
                this.outputStream.write(this.buf, 0, this.count);
                this.outputStream.flush();
                if (SSLLogger.isOn && SSLLogger.isOn(SSLOutputRecord.strings[11])) {
                    SSLLogger.fine(SSLOutputRecord.strings[14], new ByteArrayInputStream(this.buf, 0, this.count));
                }
                this.count = 0;
                // Clearing this after a sent record means `isSplitRequired` can report true again
                // on a later call.
                if (this.fragmentPending) {
                    this.fragmentPending = false;
                }
                offset += chunk;
            }
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    void setOutputStream(final OutputStream outputStream) {
        this.lock.lock();
        try {
            this.outputStream = outputStream;
        } finally {
            this.lock.unlock();
        }
    }

    private boolean isSplitRequired() {
        // A split applies only once a version is set, the cipher is a CBC block cipher, no
        // fragment is pending and the global split switch is on.
        return !this.version.isUndefined() && this.writeCipher.isCbcBlock() && !this.fragmentPending && ExtensionIO.splitEnabled;
    }

    private int getFragmentSize() {
        // Uses the same payload rule as `writeApplicationData`, then hands it to `fragmentLength`
        // to get the handshake fragment size.
        final int payload = (this.remainingLimit > 0) ? Math.min(this.writeCipher.getMaxPayload(Math.min(20416 - 3707, this.remainingLimit), 5), MAX_FRAGMENT) : MAX_FRAGMENT;
        return this.fragmentLength(payload);
    }

    /**
     * Text for the logging calls, looked up by index and filled once when the class loads.
     */
    private static final String[] strings;

    static {
        final String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", ""
        };
        final String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            // Each entry goes through `decode` on its own, so the two arrays line up index for
            // index.
            decoded[index] = decode(encoded[index]);
        }
        strings = decoded;
    }

    // XORs each character with a repeating five-value key.
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        int position = 0;
        while (position < chars.length) {
            final int key;
            switch (position % 5) {
                case 0: {
                    key = 52;
                    break;
                }
                case 1: {
                    key = 1;
                    break;
                }
                case 2: {
                    key = 125;
                    break;
                }
                case 3: {
                    key = 29;
                    break;
                }
                default: {
                    key = 66;
                    break;
                }
            }
            chars[position] = (char) (chars[position] ^ key);
            position++;
        }
        // Interning hands back the canonical instance, so equal decoded texts share one object.
        return new String(chars).intern();
    }
}
