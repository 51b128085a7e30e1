/*
 * Tests SSLOutputRecord against a byte stream. Covered are alert and change-cipher-spec records,
 * handshake bytes held until flush and cut into records of at most 16384 bytes, and encrypted
 * application data split into a one-byte record and the rest. Also covered are dropped writes
 * after close and the SSLv2 form of a first ClientHello, with Records and the tests' CipherBox
 * reading the records back.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.Test;

class SSLOutputRecordTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ClientHandshakeContext context = new ClientHandshakeContext();

    /**
     * A null box gives a record with no cipher: plaintext records go out, but application data is
     * refused.
     */
    private SSLOutputRecord record(CipherBox box) {
        SSLOutputRecord record = new SSLOutputRecord(context, box);
        record.setOutputStream(out);
        return record;
    }

    /**
     * The record picks up SSL20Hello mode from the default config at construction, so the protocol
     * is switched only around that call and restored in finally for later tests.
     */
    private SSLOutputRecord sslv2HelloRecord() {
        SSLConfig.defaultConfig.protocol = ProtocolVersion.SSL20Hello;
        try {
            return record(null);
        } finally {
            SSLConfig.defaultConfig.protocol = ProtocolVersion.TLS12;
        }
    }

    private static CipherBox realBox() throws Exception {
        return new CipherBox(Records.AES_KEY, Records.MAC_KEY, "HmacSHA256");
    }

    // A ClientHello: version, random, session id, two cipher suites, null compression.
    private static byte[] clientHello(int sessionIdLength) {
        // With an empty session id the body is 2 + 32 + 1 + 0 + 2 + 4 + 2 = 43 bytes.
        byte[] body = new byte[2 + 32 + 1 + sessionIdLength + 2 + 4 + 2];
        body[0] = 3;
        body[1] = 3;
        // The random is all 7s, so the SSLv2 challenge can be checked by value.
        Arrays.fill(body, 2, 34, (byte) 7);
        body[34] = (byte) sessionIdLength;
        int at = 35 + sessionIdLength;
        // The suites length is 4 (two suites) in the low byte, then come the two two-byte suite
        // ids.
        body[at + 1] = 4;
        body[at + 2] = (byte) 0xC0;
        body[at + 3] = 0x2B;
        body[at + 4] = (byte) 0xC0;
        body[at + 5] = 0x2F;
        // One compression method; the zero byte after it is the null method.
        body[at + 6] = 1;
        byte[] message = new byte[4 + body.length];
        message[0] = HandshakeType.CLIENT_HELLO.id;
        // Bodies here stay below 256 bytes, so only the low byte of the three-byte length is set.
        message[3] = (byte) body.length;
        System.arraycopy(body, 0, message, 4, body.length);
        return message;
    }

    @Test
    void sendsAlertAndFatalAlertClosesTheRecord() throws Exception {
        SSLOutputRecord record = record(null);
        record.sendAlert((byte) 1, Alert.UNRECOGNIZED_NAME);
        // Type 21 (alert), version 3.1, length 2, then the level and the description.
        assertArrayEquals(new byte[] {21, 3, 1, 0, 2, 1, 112}, out.toByteArray());

        out.reset();
        // A fatal alert raised through the context goes out through this record and closes it.
        context.alerts.fatal(Alert.HANDSHAKE_FAILURE, "reason");
        Records.assertAlert(out.toByteArray(), Alert.HANDSHAKE_FAILURE);
        assertTrue(record.isClosed());
    }

    @Test
    void handshakeBytesAreHeldUntilFlushAndFragmented() throws Exception {
        SSLOutputRecord record = record(null);
        record.writeRecords(new byte[] {1, 2, 3}, 0, 3);
        assertEquals(0, out.size());
        record.flush();
        assertArrayEquals(new byte[] {22, 3, 1, 0, 3, 1, 2, 3}, out.toByteArray());

        out.reset();
        byte[] data = new byte[40000];
        new java.util.Random(1).nextBytes(data);
        // The data is written in two calls, so the record must join buffered writes before cutting
        // them into records.
        record.writeRecords(data, 0, 3);
        record.writeRecords(data, 3, data.length - 3);
        record.flush();
        List<byte[]> records = Records.split(out.toByteArray());
        // 40000 bytes at no more than 16384 per record need at least three records, and exactly
        // three are expected.
        assertEquals(3, records.size());
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (byte[] each : records) {
            assertEquals(ContentType.HANDSHAKE.id, each[0]);
            assertTrue(each.length - 1 <= 16384);
            joined.writeBytes(Records.fragment(each));
        }
        assertArrayEquals(data, joined.toByteArray());
    }

    @Test
    void sendsChangeCipherSpec() throws Exception {
        record(null).sendChangeCipherSpec();
        // Type 20, version 3.1, length 1, body 1.
        assertArrayEquals(new byte[] {20, 3, 1, 0, 1, 1}, out.toByteArray());
    }

    @Test
    void applicationDataNeedsACipher() {
        assertThrows(SSLHandshakeException.class, () -> record(null).writeApplicationData(new byte[4], 0, 4));
        assertEquals(0, out.size());
    }

    @Test
    void applicationDataIsEncryptedAndSplitOneAndRest() throws Exception {
        SSLOutputRecord record = record(realBox());
        // The version is set so the MAC header that Records.open rebuilds matches.
        record.version = ProtocolVersion.TLS12;
        byte[] data = "application data".getBytes(StandardCharsets.US_ASCII);
        record.writeApplicationData(data, 0, data.length);
        List<byte[]> records = Records.split(out.toByteArray());
        // The 16 bytes go out as one record with the first byte and one with the other 15, at
        // sequence numbers 0 and 1.
        assertEquals(2, records.size());
        assertArrayEquals(Arrays.copyOf(data, 1), Records.open(records.get(0), 0, ProtocolVersion.TLS12));
        assertArrayEquals(Arrays.copyOfRange(data, 1, data.length),
                Records.open(records.get(1), 1, ProtocolVersion.TLS12));
    }

    @Test
    void noSplitWhenSplittingIsOff() throws Exception {
        SSLOutputRecord record = record(realBox());
        record.version = ProtocolVersion.TLS12;
        // splitEnabled is static, so it is restored in finally and the other tests keep splitting.
        ExtensionIO.splitEnabled = false;
        try {
            byte[] data = "application data".getBytes(StandardCharsets.US_ASCII);
            record.writeApplicationData(data, 0, data.length);
            Records.assertSingle(out.toByteArray(), ContentType.APPLICATION_DATA.id);
            assertArrayEquals(data, Records.open(Records.split(out.toByteArray()).get(0), 0, ProtocolVersion.TLS12));
        } finally {
            ExtensionIO.splitEnabled = true;
        }
    }

    @Test
    void afterCloseRecordsAreDroppedWithAWarning() throws Exception {
        List<LogRecord> logged = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord logRecord) {
                logged.add(logRecord);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Warnings go to the com.ibm.jsse2 logger; removing the handler in finally stops it from
        // collecting other tests' records.
        Logger logger = Logger.getLogger("com.ibm.jsse2");
        logger.addHandler(handler);
        try {
            SSLOutputRecord record = record(realBox());
            // After close, the alert, handshake and change-cipher-spec calls write nothing and log
            // three warnings between them, while application data throws SocketException.
            record.close();
            record.sendAlert(Alert.LEVEL_FATAL, Alert.INTERNAL_ERROR);
            record.writeRecords(new byte[] {1, 0, 0, 0}, 0, 4);
            record.flush();
            record.sendChangeCipherSpec();
            assertEquals(0, out.size());
            assertEquals(3, logged.stream().filter(r -> r.getLevel() == Level.WARNING).count());
            assertThrows(SocketException.class, () -> record.writeApplicationData(new byte[1], 0, 1));
        } finally {
            logger.removeHandler(handler);
        }
    }

    @Test
    void firstClientHelloGoesOutInSSLv2Format() throws Exception {
        SSLOutputRecord record = sslv2HelloRecord();
        byte[] hello = clientHello(0);
        record.writeRecords(hello, 0, hello.length);
        // The 2-byte SSLv2 header, 9 fixed bytes, two 3-byte cipher specs and the 32-byte
        // challenge make 49 bytes.
        byte[] expected = new byte[2 + 9 + 6 + 32];
        // 0x80 and 47 form the SSLv2 header with the high bit set and length 47; then come type 1,
        // version 3.3, spec length 6, an empty session id, challenge length 32, and each TLS suite
        // widened with a leading zero.
        byte[] head = {(byte) 0x80, 47, 1, 3, 3, 0, 6, 0, 0, 0, 32, 0, (byte) 0xC0, 0x2B, 0, (byte) 0xC0, 0x2F};
        System.arraycopy(head, 0, expected, 0, head.length);
        Arrays.fill(expected, head.length, expected.length, (byte) 7);
        assertArrayEquals(expected, out.toByteArray());

        // only the first hello: the next goes out as a record
        out.reset();
        record.writeRecords(hello, 0, hello.length);
        record.flush();
        Records.assertSingle(out.toByteArray(), ContentType.HANDSHAKE.id);
    }

    @Test
    void otherHellosGoOutAsRecords() throws Exception {
        // A hello with a 32-byte session id stays a TLS record even as the first message.
        byte[] resuming = clientHello(32);
        SSLOutputRecord record = sslv2HelloRecord();
        record.writeRecords(resuming, 0, resuming.length);
        record.flush();
        Records.assertSingle(out.toByteArray(), ContentType.HANDSHAKE.id);

        out.reset();
        // A first message that is not a ClientHello also goes out unchanged in a record.
        byte[] finished = {20, 0, 0, 1, 9};
        SSLOutputRecord otherFirst = sslv2HelloRecord();
        otherFirst.writeRecords(finished, 0, finished.length);
        otherFirst.flush();
        assertArrayEquals(finished, Records.fragment(Records.split(out.toByteArray()).get(0)));

        out.reset();
        byte[] hello = clientHello(0);
        // Without SSL20Hello mode, even a first hello with an empty session id stays a TLS record.
        SSLOutputRecord tlsRecord = record(null);
        tlsRecord.writeRecords(hello, 0, hello.length);
        tlsRecord.flush();
        assertArrayEquals(hello, Records.fragment(Records.split(out.toByteArray()).get(0)));
    }
}
