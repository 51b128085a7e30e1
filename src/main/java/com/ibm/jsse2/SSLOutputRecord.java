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
    private OutputStream outputStream;

    SSLOutputRecord(ConnectionContext connectionContext) {
        this(connectionContext, null);
    }

    SSLOutputRecord(ConnectionContext connectionContext, CipherBox cipherBox) {
        super(connectionContext, SSLConfig.defaultConfig.getProtocol());
        this.outputStream = null;
        this.writeCipher = (cipherBox == null) ? CipherBox.NULL : cipherBox;
        this.remainingLimit = 20416 - 3707;
        this.version = ProtocolVersion.NONE;
    }

    @Override
    void sendAlert(byte b, byte b2) throws IOException {
        this.lock.lock();
        try {
            if (this.isClosed()) {
                if (SSLLogger.isOn && SSLLogger.isOn(SSLOutputRecord.strings[19])) {
                    SSLLogger.warning(SSLOutputRecord.strings[21] + Alert.describe(b2));
                }
                return;
            }
            int n = 5 + this.writeCipher.getOverhead();
            this.count = n;
            this.write(b);
            this.write(b2);
            if (SSLLogger.isOn && SSLLogger.isOn(SSLOutputRecord.strings[23])) {
                SSLLogger.fine(SSLOutputRecord.strings[22] + this.version + " " + ContentType.ALERT.name + "" + Alert.describe(b2) + SSLOutputRecord.strings[18] + (this.count - 5));
            }
            this.writeHeader(this.writeCipher, ContentType.ALERT.id, 5);
            this.outputStream.write(this.buf, 0, this.count);
            this.outputStream.flush();
            if (SSLLogger.isOn && SSLLogger.isOn(SSLOutputRecord.strings[20])) {
                SSLLogger.fine(SSLOutputRecord.strings[24], new ByteArrayInputStream(this.buf, 0, this.count));
            }
            this.count = 0;
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    void writeRecords(byte[] array, int i, int length) throws IOException {
        this.lock.lock();
        try {
            if (this.isClosed()) {
                if (SSLLogger.isOn && SSLLogger.isOn(SSLOutputRecord.strings[25])) {
                    SSLLogger.warning(SSLOutputRecord.strings[28], ByteBuffer.wrap(array, i, length));
                }
                return;
            }
            final int offset = i;
            final byte[] array2 = array;
            final int n = length;
            // The pending SSLv2 hello flag is consumed on the first handshake write.
            if (this.sslV2Pending) {
                this.sslV2Pending = false;
                if ((this.helloVersion == ProtocolVersion.SSL20Hello) && array2[i] == HandshakeType.CLIENT_HELLO.id && array2[i + 4 + 2 + 32] == 0) {
                    final ByteBuffer wrapHandshake = this.wrapHandshake(array2, offset + 4, n - 4);
                    final byte[] array3 = wrapHandshake.array();
                    final int limit = wrapHandshake.limit();
                    SSLv2Support.convertV2(array3, 2, limit - 2);
                    if (SSLLogger.isOn && SSLLogger.isOn(SSLOutputRecord.strings[26])) {
                        SSLLogger.fine(SSLOutputRecord.strings[31] + limit);
                    }
                    this.outputStream.write(array3, 0, limit);
                    this.outputStream.flush();
                    if (SSLLogger.isOn && SSLLogger.isOn(SSLOutputRecord.strings[33])) {
                        SSLLogger.fine(SSLOutputRecord.strings[30], new ByteArrayInputStream(array3, 0, limit));
                    }
                    return;
                }
            }
            final byte b = array[0];
            if (SSLv2Support.needsV2Translation(b)) {
                SSLv2Support.convertV2(array, i, length);
            }
            final int fragmentSize = this.getFragmentSize();
            final int n2 = 5 + this.writeCipher.getOverhead();
            if (this.count == 0) {
                this.count = n2;
            }
            if (this.count - n2 < fragmentSize - length) {
                this.write(array, i, length);
                return;
            }
            for (int i2 = i + length, n4; i < i2; i += n4) {
                final int n3 = i2 - i + (this.count - n2);
                n4 = Math.min(fragmentSize, n3) - (this.count - n2);
                this.write(array, i, n4);
                if (n3 < fragmentSize) {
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
                this.count = n2;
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
            final int count = 5 + this.writeCipher.getOverhead();
            this.count = count;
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
            final int n = 5 + this.writeCipher.getOverhead();
            if (this.count <= n) {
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
    void writeApplicationData(byte[] array, int n, int n2) throws IOException {
        this.lock.lock();
        try {
            if (this.isClosed()) {
                throw new SocketException(SSLOutputRecord.strings[16]);
            }
            if (this.writeCipher.engine.isNull()) {
                if (SSLLogger.isOn && SSLLogger.isOn(SSLOutputRecord.strings[12])) {
                    SSLLogger.fine(SSLOutputRecord.strings[13]);
                }
                throw new SSLHandshakeException(SSLOutputRecord.strings[9]);
            }
            boolean b = true;
            final int n3 = n + n2;
            while (n < n3) {
                int n4;
                if (this.remainingLimit > 0) {
                    n4 = this.writeCipher.getMaxPayload(Math.min(20416 - 3707, this.remainingLimit), 5);
                    n4 = Math.min(n4, 16384);
                }
                else {
                    n4 = 16384;
                }
                final int fragmentLength = this.fragmentLength(n4);
                int n5;
                if (b && this.isSplitRequired()) {
                    n5 = 1;
                    b = false;
                }
                else {
                    n5 = Math.min(fragmentLength, n3 - n);
                }
                final int count = 5 + this.writeCipher.getOverhead();
                this.count = count;
                this.write(array, n, n5);
                if (SSLLogger.isOn && SSLLogger.isOn(SSLOutputRecord.strings[10])) {
                    SSLLogger.fine(SSLOutputRecord.strings[15] + this.version + " " + ContentType.APPLICATION_DATA.name + SSLOutputRecord.strings[17] + (this.count - count));
                }
                this.writeHeader(this.writeCipher, ContentType.APPLICATION_DATA.id, 5);
                this.outputStream.write(this.buf, 0, this.count);
                this.outputStream.flush();
                if (SSLLogger.isOn && SSLLogger.isOn(SSLOutputRecord.strings[11])) {
                    SSLLogger.fine(SSLOutputRecord.strings[14], new ByteArrayInputStream(this.buf, 0, this.count));
                }
                this.count = 0;
                if (this.fragmentPending) {
                    this.fragmentPending = false;
                }
                n += n5;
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
        return !this.version.isUndefined() && this.writeCipher.isCbcBlock() && !this.fragmentPending && ExtensionIO.splitEnabled;
    }

    private int getFragmentSize() {
        final int n = (this.remainingLimit > 0) ? Math.min(this.writeCipher.getMaxPayload(Math.min(20416 - 3707, this.remainingLimit), 5), 16384) : 16384;
        return this.fragmentLength(n);
    }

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
        return new String(chars).intern();
    }
}
