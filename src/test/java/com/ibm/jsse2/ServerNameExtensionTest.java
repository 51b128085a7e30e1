/*
 * Tests the server_name extension end to end. The client producer encodes its requested names, and
 * the server consumer checks them against its SNI matcher and records the negotiated name. An
 * empty answer in ServerHello or EncryptedExtensions then tells the client which name was taken.
 * Other tests cover resumption, disabled extensions and the fatal alerts for unmatched names and
 * for malformed or unasked input.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLException;

import org.junit.jupiter.api.Test;

class ServerNameExtensionTest {
    private static final SNIHostName HOST = new SNIHostName("www.example.com");
    /**
     * A name of type 5 with a two-byte value shows that names other than host names pass through.
     */
    private static final SNIServerName OTHER = new SNIServerName(5, new byte[] {1, 2}) {
    };

    private final ClientHandshakeContext chc = new ClientHandshakeContext();
    private final ServerHandshakeContext shc = new ServerHandshakeContext();
    private final ByteArrayOutputStream clientOut = new ByteArrayOutputStream();
    private final ByteArrayOutputStream serverOut = new ByteArrayOutputStream();

    /**
     * Each side gets its own record and stream, so alerts can be checked per side; the server's
     * matcher accepts HOST and the same name with the .org ending.
     */
    ServerNameExtensionTest() {
        new SSLOutputRecord(chc).setOutputStream(clientOut);
        new SSLOutputRecord(shc).setOutputStream(serverOut);
        chc.sslConfig.requestedServerNames = List.of(HOST, OTHER);
        shc.sslConfig.sniMatchers = List.of(SNIHostName.createSNIMatcher("www\\.example\\.(com|org)"));
    }

    private byte[] clientHello() throws Exception {
        return SSLExtension.CH_SERVER_NAME.producer.produce(chc, null);
    }

    private void serverReads(byte[] extension) throws Exception {
        SSLExtension.CH_SERVER_NAME.consumer.consume(shc, null, ByteBuffer.wrap(extension));
    }

    @Test
    void namesGoFromClientToServerAndTheAnswerBack() throws Exception {
        byte[] extension = clientHello();
        // List length 23, then type 0 with length 15 and the host name, then type 5 with length 2
        // and its value.
        assertArrayEquals(new byte[] {0, 23, 0, 0, 15, 'w', 'w', 'w', '.', 'e', 'x', 'a', 'm', 'p', 'l', 'e',
            '.', 'c', 'o', 'm', 5, 0, 2, 1, 2}, extension);
        assertEquals(HOST + "\n" + "type=(5), value=01:02\n",
                SSLExtension.CH_SERVER_NAME.formatter.toString(ByteBuffer.wrap(extension)));

        serverReads(extension);
        assertEquals(HOST, shc.negotiatedName);
        // Every requested name is kept, including the one the matcher does not cover.
        assertEquals(List.of(HOST, OTHER).toString(), shc.requestedServerNames.toString());

        for (SSLExtension answer : new SSLExtension[] {SSLExtension.SH_SERVER_NAME, SSLExtension.EE_SERVER_NAME}) {
            // Cleared on each pass, so the second answer must set the name again.
            chc.negotiatedName = null;
            byte[] reply = answer.producer.produce(shc, null);
            // The server's answer is an empty extension; consuming it sets the client's negotiated
            // name to HOST.
            assertArrayEquals(new byte[0], reply);
            answer.consumer.consume(chc, null, ByteBuffer.wrap(reply));
            assertEquals(HOST, chc.negotiatedName);
        }
        // Neither side wrote an alert.
        assertEquals(0, clientOut.size() + serverOut.size());
    }

    @Test
    void clientSendsResumedNamesOrNothing() throws Exception {
        chc.resumingSession = true;
        chc.resumedSession = new SSLSessionImpl(OTHER, List.of(OTHER));
        // When resuming, the client sends the resumed session's requested names, here only OTHER:
        // list length 5 and one entry.
        assertArrayEquals(new byte[] {0, 5, 5, 0, 2, 1, 2}, clientHello());

        chc.resumingSession = false;
        chc.sslConfig.requestedServerNames = List.of();
        // An empty name list produces no extension, returned as null.
        assertNull(clientHello());

        chc.sslConfig.requestedServerNames = List.of(HOST);
        // A disabled extension also produces null.
        chc.sslConfig.disabledExtensions.add(SSLExtension.CH_SERVER_NAME);
        assertNull(clientHello());
    }

    @Test
    void noMatchingNameIsUnrecognizedName() throws Exception {
        // A name the matcher does not accept is fatal with unrecognized_name.
        chc.sslConfig.requestedServerNames = List.of(new SNIHostName("other.example.com"));
        byte[] extension = clientHello();
        assertThrows(SSLException.class, () -> serverReads(extension));
        Records.assertAlert(serverOut.toByteArray(), Alert.UNRECOGNIZED_NAME);
    }

    @Test
    void malformedListsAreUnexpectedMessage() {
        byte[][] malformed = {
            {0},                                    // shorter than the list length
            {0, 9, 0, 0, 1, 'a'},                   // wrong list length
            {0, 3, 0, 0, 0},                        // empty host name
            {0, 5, 0, 0, 2, 'a', ' '},              // invalid host name
            {0, 10, 5, 0, 2, 1, 2, 5, 0, 2, 3, 4},  // two names of one type
        };
        // Each input gets a fresh context and stream, so its alert is checked on its own.
        for (byte[] extension : malformed) {
            ServerHandshakeContext server = new ServerHandshakeContext();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new SSLOutputRecord(server).setOutputStream(out);
            assertThrows(SSLException.class, () -> SSLExtension.CH_SERVER_NAME.consumer.consume(
                    server, null, ByteBuffer.wrap(extension)));
            Records.assertAlert(out.toByteArray(), Alert.UNEXPECTED_MESSAGE);
        }
    }

    @Test
    void serverDropsResumptionOfAnotherNameAndIgnoresWhenUnavailable() throws Exception {
        byte[] extension = clientHello();
        shc.resumingSession = true;
        // The resumed session's name differs from the one negotiated now, so the server drops
        // resumption and clears the session.
        shc.resumedSession = new SSLSessionImpl(new SNIHostName("www.example.org"), List.of());
        serverReads(extension);
        assertFalse(shc.resumingSession);
        assertNull(shc.resumedSession);

        ServerHandshakeContext server = new ServerHandshakeContext();
        // With the extension disabled, the server reads nothing and records neither a name nor the
        // extension.
        server.sslConfig.disabledExtensions.add(SSLExtension.CH_SERVER_NAME);
        SSLExtension.CH_SERVER_NAME.consumer.consume(server, null, ByteBuffer.wrap(extension));
        assertNull(server.negotiatedName);
        assertNull(server.extensions.get(SSLExtension.CH_SERVER_NAME));
    }

    @Test
    void serverAnswersOnlyANegotiatedNameOutsideResumption() throws Exception {
        // Before any name is negotiated, there is no answer.
        assertNull(SSLExtension.SH_SERVER_NAME.producer.produce(shc, null));
        serverReads(clientHello());
        // While resuming, neither ServerHello nor EncryptedExtensions carries an answer, even with
        // a negotiated name.
        shc.resumingSession = true;
        assertNull(SSLExtension.SH_SERVER_NAME.producer.produce(shc, null));
        assertNull(SSLExtension.EE_SERVER_NAME.producer.produce(shc, null));
    }

    @Test
    void unaskedOrNonEmptyAnswerIsUnexpectedMessage() throws Exception {
        // The client has sent no server_name, so even an empty answer is unexpected.
        assertThrows(SSLException.class,
                () -> SSLExtension.SH_SERVER_NAME.consumer.consume(chc, null, ByteBuffer.allocate(0)));
        Records.assertAlert(clientOut.toByteArray(), Alert.UNEXPECTED_MESSAGE);

        ClientHandshakeContext client = new ClientHandshakeContext();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new SSLOutputRecord(client).setOutputStream(out);
        client.sslConfig.requestedServerNames = List.of(HOST);
        SSLExtension.CH_SERVER_NAME.producer.produce(client, null);
        // After asking, a non-empty answer is still unexpected.
        assertThrows(SSLException.class,
                () -> SSLExtension.EE_SERVER_NAME.consumer.consume(client, null, ByteBuffer.wrap(new byte[1])));
        Records.assertAlert(out.toByteArray(), Alert.UNEXPECTED_MESSAGE);
    }
}
