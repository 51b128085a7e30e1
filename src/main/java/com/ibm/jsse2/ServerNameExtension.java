/*
 * Handles the TLS server name indication extension in both directions of the handshake. On the
 * client, ChServerNameProducer encodes the requested names and records them as a ServerNameList
 * under CH_SERVER_NAME in the context's extension map. On the server, ChServerNameConsumer parses
 * that list, matches it against the configured SNI matchers, may cancel a session resumption, and
 * sets negotiatedName. The ServerHello and EncryptedExtensions producers answer with an empty
 * extension only when a name was negotiated outside resumption, and the matching client consumers
 * accept that answer only if a name was requested. The formatters render raw extension bodies as
 * text for logging.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIMatcher;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.StandardConstants;

/**
 * Producers, consumers and formatters of the "server_name" (SNI) extension.
 */
final class ServerNameExtension {

    /**
     * Network data producer of a "server_name" extension in
     * the ClientHello handshake message.
     */
    static final ExtensionProducer chProducer =
        new ChServerNameProducer();

    /**
     * Network data consumer of a "server_name" extension in
     * the ClientHello handshake message.
     */
    static final SSLExtension.SSLExtensionConsumer chConsumer =
        new ChServerNameConsumer();

    /**
     * Formatter of a "server_name" extension in
     * the ClientHello handshake message.
     */
    static final ExtensionFormatter chFormatter =
        new ChServerNameFormatter();

    /**
     * Network data producer of a "server_name" extension in
     * the ServerHello handshake message.
     */
    static final ExtensionProducer shProducer =
        new ShServerNameProducer();

    /**
     * Network data consumer of a "server_name" extension in
     * the ServerHello handshake message.
     */
    static final SSLExtension.SSLExtensionConsumer shConsumer =
        new ShServerNameConsumer();

    /**
     * Formatter of an empty "server_name" extension.
     */
    static final ExtensionFormatter eeFormatter =
        new EeServerNameFormatter();

    /**
     * Network data producer of a "server_name" extension in
     * the EncryptedExtensions handshake message.
     */
    static final ExtensionProducer eeProducer =
        new EeServerNameProducer();

    /**
     * Network data consumer of a "server_name" extension in
     * the EncryptedExtensions handshake message.
     */
    static final SSLExtension.SSLExtensionConsumer eeConsumer =
        new EeServerNameConsumer();

    /**
     * Client-side consumer of the empty server_name answer in EncryptedExtensions; it mirrors
     * ShServerNameConsumer but records the answer under EE_SERVER_NAME.
     */
    private static final
            class EeServerNameConsumer implements SSLExtension.SSLExtensionConsumer {
        /**
         * Alert and log texts used by this class, filled once when the class is loaded and read by
         * fixed index.
         */
        private static final String[] encodedStrings;

        static {
            // The array length matches the highest index read in consume plus one, so index 1 is
            // the last valid slot.
            String[] target = new String[2];
            String encoded = "";
            for (int index = 0; index < target.length; index++) {
                char[] chars = encoded.toCharArray();
                // XOR every char with a five-value key
                for (int pos = 0; pos < chars.length; pos++) {
                    chars[pos] = (char) (chars[pos] ^ (pos % 5 == 0 ? 126 :
                            (pos % 5 == 1 ? 82 : (pos % 5 == 2 ? 27 :
                                    (pos % 5 == 3 ? 111 : 127)))));
                }
                // Interning lets equal texts share one String instance across the classes in this
                // file.
                target[index] = new String(chars).intern();
            }
            encodedStrings = target;
        }

        /**
         * Runs only after ChServerNameProducer has stored this connection's request, because it
         * reads that stored list back from chc.extensions.
         */
        @Override
        public void consume(ConnectionContext context,
                HandshakeType.HandshakeMessage message,
                ByteBuffer buffer) throws IOException {
            // The consuming happens in client side only.
            ClientHandshakeContext chc = (ClientHandshakeContext)context;

            // Is it a response in response to a ClientHello message with the
            // server_name extension for server name indication (SNI)?
            ServerNameList requestedServerNames = (ServerNameList)
                    chc.extensions.get(SSLExtension.CH_SERVER_NAME);
            // A server may only answer a name the client asked for, so an answer to a ClientHello
            // without the extension ends the handshake with a fatal alert.
            if (requestedServerNames == null) {
                // Unexpected server_name extension from server. Fatal alert
                // UNEXPECTED_MESSAGE.
                throw chc.alerts.fatal(Alert.UNEXPECTED_MESSAGE, encodedStrings[1]);
            }

            // Parse the extension.
            if (buffer.remaining() != 0) {
                // The answer carries no body, so any remaining byte is a protocol error and also
                // raises a fatal alert.
                throw chc.alerts.fatal(Alert.UNEXPECTED_MESSAGE, encodedStrings[0]);
            }

            // Use implicit parameter for server name indications
            chc.extensions.put(SSLExtension.EE_SERVER_NAME, EeServerNameSpec.INSTANCE);
            // The answer does not say which name the server accepted, so the client takes the
            // first requested one. The list is non-empty because ChServerNameProducer stores it
            // only when at least one name exists.
            chc.negotiatedName = requestedServerNames.serverNames.get(0);
        }
    }

    /**
     * Server-side producer of the empty server_name answer in EncryptedExtensions; it follows the
     * same rules as ShServerNameProducer.
     */
    private static final
            class EeServerNameProducer implements ExtensionProducer {
        private static final String[] encodedStrings;

        static {
            String[] target = new String[4];
            String encoded = "";
            for (int index = 0; index < target.length; index++) {
                char[] chars = encoded.toCharArray();
                // XOR every char with a five-value key
                for (int pos = 0; pos < chars.length; pos++) {
                    chars[pos] = (char) (chars[pos] ^ (pos % 5 == 0 ? 116
                            : (pos % 5 == 1 ? 65 : (pos % 5 == 2 ? 29 :
                                    (pos % 5 == 3 ? 59 : 20)))));
                }
                target[index] = new String(chars).intern();
            }
            encodedStrings = target;
        }

        /**
         * Returning null leaves the extension out of the message. Returning an empty array sends
         * it with a zero-length body.
         */
        @Override
        public byte[] produce(ConnectionContext context, HandshakeType.HandshakeMessage message) throws IOException {
            // The producing happens in server side only.
            ServerHandshakeContext shc = (ServerHandshakeContext) context;
            // ChServerNameConsumer stores this entry only when the extension was available and
            // parsed, so null means there is nothing to answer.
            ServerNameList requestedServerNames =
                    (ServerNameList) shc.extensions.get(SSLExtension.CH_SERVER_NAME);

            // The server_name extension placed in the extended server hello
            // message, if and only if the server_name extension is used in the
            // corresponding client hello.
            if (requestedServerNames == null) {
                if (SSLLogger.isOn && SSLLogger.isOn(encodedStrings[2])) {
                    SSLLogger.finest(
                            encodedStrings[3] +
                            SSLExtension.EE_SERVER_NAME.name);
                }
                // Without a client request, any answer would make the client raise
                // UNEXPECTED_MESSAGE, so none is sent.
                return null;
            }

            // Produce the extension.
            if (shc.resumingSession || shc.negotiatedName == null) {
                // A resumed session keeps its earlier name, and a null negotiatedName means no
                // matcher chose one. In both cases the answer is left out.
                if (SSLLogger.isOn && SSLLogger.isOn(encodedStrings[1])) {
                    SSLLogger.finest(encodedStrings[0]);
                }
                return null;
            }

            // Recording the answer in the context tells later handshake steps that the extension
            // was sent.
            shc.extensions.put(SSLExtension.EE_SERVER_NAME, EeServerNameSpec.INSTANCE);
            return new byte[0];
        }
    }

    /**
     * Client-side consumer of the empty server_name answer in ServerHello. It checks that a name
     * was requested and that the body is empty, then fixes negotiatedName.
     */
    private static final
            class ShServerNameConsumer implements SSLExtension.SSLExtensionConsumer {
        private static final String[] encodedStrings;

        static {
            String[] target = new String[2];
            String encoded = "";
            for (int index = 0; index < target.length; index++) {
                char[] chars = encoded.toCharArray();
                // XOR every char with a five-value key
                for (int pos = 0; pos < chars.length; pos++) {
                    chars[pos] = (char) (chars[pos] ^ (pos % 5 == 0 ? 50 :
                            (pos % 5 == 1 ? 104 : (pos % 5 == 2 ? 97 :
                                    (pos % 5 == 3 ? 88 : 103)))));
                }
                target[index] = new String(chars).intern();
            }
            encodedStrings = target;
        }

        /**
         * Order matters here: the request lookup comes first, then the empty-body check, then the
         * state updates, so a rejected message changes nothing in the context.
         */
        @Override
        public void consume(ConnectionContext context,
                HandshakeType.HandshakeMessage message,
                ByteBuffer buffer) throws IOException {
            // The consuming happens in client side only.
            ClientHandshakeContext chc = (ClientHandshakeContext)context;

            // The server may only answer a ClientHello that carried the extension.
            ServerNameList requestedServerNames = (ServerNameList)
                    chc.extensions.get(SSLExtension.CH_SERVER_NAME);
            if (requestedServerNames == null) {
                // The same rule applies as in the EncryptedExtensions consumer: an answer to a
                // request that was never sent is fatal.
                throw chc.alerts.fatal(Alert.UNEXPECTED_MESSAGE, encodedStrings[0]);
            }

            // The extension data must be empty.
            if (buffer.remaining() != 0) {
                throw chc.alerts.fatal(Alert.UNEXPECTED_MESSAGE, encodedStrings[1]);
            }

            // EeServerNameSpec.INSTANCE serves as the value for both the ServerHello and
            // EncryptedExtensions answers, since both are empty.
            chc.extensions.put(SSLExtension.SH_SERVER_NAME, EeServerNameSpec.INSTANCE);
            // For example, if the client asked for host "a.example" only, negotiatedName becomes
            // that SNIHostName.
            chc.negotiatedName = requestedServerNames.serverNames.get(0);
        }
    }

    /**
     * Server-side producer of the empty server_name answer in ServerHello. It writes only when the
     * client sent the extension, the handshake is not resuming, and a matcher chose a name.
     */
    private static final
            class ShServerNameProducer implements ExtensionProducer {
        private static final String[] encodedStrings;

        static {
            String[] target = new String[4];
            String encoded = "";
            for (int index = 0; index < target.length; index++) {
                char[] chars = encoded.toCharArray();
                // XOR every char with a five-value key
                for (int pos = 0; pos < chars.length; pos++) {
                    chars[pos] = (char) (chars[pos] ^ (pos % 5 == 0 ? 90
                            : (pos % 5 == 1 ? 28 : (pos % 5 == 2 ? 75 :
                                    (pos % 5 == 3 ? 33 : 113)))));
                }
                target[index] = new String(chars).intern();
            }
            encodedStrings = target;
        }

        @Override
        public byte[] produce(ConnectionContext context, HandshakeType.HandshakeMessage message) throws IOException {
            // The producing happens in server side only.
            ServerHandshakeContext shc = (ServerHandshakeContext) context;
            // This reads the list that ChServerNameConsumer stored earlier in this handshake.
            ServerNameList requestedServerNames =
                    (ServerNameList) shc.extensions.get(SSLExtension.CH_SERVER_NAME);

            // Answer only if the client sent the extension.
            if (requestedServerNames == null) {
                if (SSLLogger.isOn && SSLLogger.isOn(encodedStrings[2])) {
                    SSLLogger.finest(
                            encodedStrings[0] +
                            SSLExtension.SH_SERVER_NAME.name);
                }
                return null;
            }

            // If ChServerNameConsumer found no match for the resumed session's name, it has
            // already cleared resumingSession, so that case reaches the answer below.
            if (shc.resumingSession || shc.negotiatedName == null) {
                if (SSLLogger.isOn && SSLLogger.isOn(encodedStrings[1])) {
                    SSLLogger.finest(encodedStrings[3]);
                }
                return null;
            }

            shc.extensions.put(SSLExtension.SH_SERVER_NAME, EeServerNameSpec.INSTANCE);
            // The zero-length body is what the client consumers require; any byte would make them
            // raise a fatal alert.
            return new byte[0];
        }
    }

    /**
     * Renders an EncryptedExtensions or ServerHello server_name body for logs. It never throws,
     * and a parse failure becomes its message text.
     */
    private static final
            class EeServerNameFormatter implements ExtensionFormatter {
        @Override
        public String toString(ByteBuffer buffer) {
            try {
                // Parsing through the buffer constructor applies the same empty-body rule as the
                // consumers.
                return (new EeServerNameSpec(buffer)).toString();
            } catch (IOException ioe) {
                // The error message is returned in place of a rendering, so logging a malformed
                // body does not end the handshake.
                return ioe.getMessage();
            }
        }
    }

    /**
     * Value of an empty server_name answer. It holds no data, so one shared instance is enough for
     * every connection.
     */
    static final
            class EeServerNameSpec implements SSLExtension.SSLExtensionValue {
        private static final String[] encodedStrings;
        /**
         * INSTANCE is assigned last in the static block, after encodedStrings, so toString can use
         * that array whenever it is called.
         */
        static final EeServerNameSpec INSTANCE;

        static {
            String[] target = new String[2];
            String encoded = "";
            for (int index = 0; index < target.length; index++) {
                char[] chars = encoded.toCharArray();
                // XOR every char with a five-value key
                for (int pos = 0; pos < chars.length; pos++) {
                    chars[pos] = (char) (chars[pos] ^ (pos % 5 == 0 ? 37 : (pos % 5 == 1 ? 116 : (pos % 5 == 2 ? 78 : (pos % 5 == 3 ? 33 : 5)))));
                }
                target[index] = new String(chars).intern();
            }
            encodedStrings = target;
            INSTANCE = new EeServerNameSpec();
        }


        /**
         * A private no-argument constructor keeps INSTANCE the only instance made outside the
         * parsing path.
         */
        private EeServerNameSpec() {
        }

        /**
         * Used only by the formatter. It checks the body without storing anything, and a non-empty
         * buffer raises SSLProtocolException.
         */
        private EeServerNameSpec(ByteBuffer buffer) throws IOException {
            // Is it a server_name response extensions from the server?
            if (buffer.remaining() != 0) {
                throw new SSLProtocolException(encodedStrings[1]);
            }
        }

        @Override
        public String toString() {
            // Every instance prints the same fixed text, since there is no content to show.
            return encodedStrings[0];
        }
    }

    /**
     * Server-side consumer of the ClientHello server_name list. It parses the list, picks a name
     * through the configured SNI matchers, and reconciles that choice with any session being
     * resumed.
     */
    private static final
            class ChServerNameConsumer implements SSLExtension.SSLExtensionConsumer {
        private static final String[] encodedStrings;

        static {
            String[] target = new String[10];
            String encoded = "";
            for (int index = 0; index < target.length; index++) {
                char[] chars = encoded.toCharArray();
                // XOR every char with a five-value key
                for (int pos = 0; pos < chars.length; pos++) {
                    chars[pos] = (char) (chars[pos] ^ (pos % 5 == 0 ? 93 : (pos % 5 == 1 ? 44 :
                            (pos % 5 == 2 ? 55 : (pos % 5 == 3 ? 11 : 50)))));
                }
                target[index] = new String(chars).intern();
            }
            encodedStrings = target;
        }

        /**
         * Its results in shc (extensions, requestedServerNames, negotiatedName, and possibly
         * cleared resumption fields) are what ShServerNameProducer and EeServerNameProducer read
         * later.
         */
        @Override
        public void consume(ConnectionContext context, HandshakeType.HandshakeMessage message, ByteBuffer buffer) throws IOException {
            // The consuming happens in server side only.
            ServerHandshakeContext shc = (ServerHandshakeContext)context;

            // When the extension is disabled in the configuration, the body is not parsed at all,
            // so even a malformed list is ignored.
            if (shc.sslConfig.isAvailable(SSLExtension.CH_SERVER_NAME))
            {
                // Parse ServerNameList.
                ServerNameList serverNameList;
                try {
                    // Any parse problem, such as a wrong length, an empty host name, or a
                    // duplicate name type, becomes a fatal UNEXPECTED_MESSAGE alert that keeps the
                    // original exception.
                    serverNameList = new ServerNameList(buffer);
                } catch (IOException ioe) {
                    // Fatal alert UNEXPECTED_MESSAGE.
                    throw shc.alerts.fatal(
                            Alert.UNEXPECTED_MESSAGE, ioe);
                }
                // put the extension spec object from the ClientHello message
                shc.extensions.put(SSLExtension.CH_SERVER_NAME, serverNameList);
                // match req server names w/ defined sni matchers
                SNIServerName selectedSniName = null;
                // With no matchers, selectedSniName stays null, so no name is negotiated and no
                // answer is produced later.
                if (!shc.sslConfig.sniMatchers.isEmpty()) { // we have defined some matchers, can check now
                    // For example, if a host-name matcher accepts "a.example" and the client sent
                    // host "a.example", that name is selected.
                    selectedSniName = matchServerName(shc.sslConfig.sniMatchers, serverNameList.serverNames);
                    if (selectedSniName != null) {
                        if (SSLLogger.isOn && SSLLogger.isOn(encodedStrings[5])) {
                            SSLLogger.fine(encodedStrings[1] + selectedSniName + encodedStrings[4]);
                        }
                    } else {
                        // When matchers exist but none accepts a requested name, including when no
                        // name of a matching type was sent, the handshake fails with
                        // UNRECOGNIZED_NAME.
                        throw shc.alerts.fatal(Alert.UNRECOGNIZED_NAME, encodedStrings[6]);
                    }
                } else {
                    // if no sni matchers have been set, simply skip server name extension processing
                    if (SSLLogger.isOn && SSLLogger.isOn(encodedStrings[0])) {
                        SSLLogger.fine(encodedStrings[8]);
                    }
                }

                // when resuming, the server must make sure that the server name
                // in the new ClientHello matches the server name in the ClientHello when the
                // session was originally established
                if (shc.resumingSession && shc.resumedSession != null) {
                    // Objects.equals treats two nulls as equal, so a session set up without a name
                    // can be resumed by a ClientHello whose names matched nothing because no
                    // matchers are set.
                    if (!Objects.equals(selectedSniName, shc.resumedSession.serverName)) {
                        // Clearing both fields turns the resumption into a full handshake. Setting
                        // only the flag would leave the old session reachable.
                        shc.resumingSession = false;
                        shc.resumedSession = null;

                        if (SSLLogger.isOn && SSLLogger.isOn(encodedStrings[3])) {
                            SSLLogger.fine(encodedStrings[2]);
                        }
                    }
                }

                // All requested names are kept, not only the selected one, so later steps can see
                // the full request.
                shc.requestedServerNames = serverNameList.serverNames;
                // Either the chosen name or null. ShServerNameProducer and EeServerNameProducer
                // treat null as "do not answer".
                shc.negotiatedName = selectedSniName; // either selected or null
            } else {
                // the extension is not available, so it is ignored
                if (SSLLogger.isOn && SSLLogger.isOn(encodedStrings[9])) {
                    // The same disabled-extension branch logs the extension name so the skip is
                    // visible in debug output.
                    SSLLogger.fine(
                            encodedStrings[7] + SSLExtension.CH_SERVER_NAME.name);
                }
            }
        }

        // For each matcher, returns the first requested name of the matcher's
        // type if the matcher accepts it.
        private static SNIServerName matchServerName(Collection<SNIMatcher> serverNameMatchers,
                                             List<SNIServerName> requestedServerNames) {
            // A null or empty request cannot match, so the caller sees null and raises
            // UNRECOGNIZED_NAME.
            if (requestedServerNames == null || requestedServerNames.isEmpty()) {
                return null;
            }

            // Matchers are tried in the collection's iteration order, and the first accepting
            // matcher decides the result.
            for (SNIMatcher matcher: serverNameMatchers) {
                int matcherType = matcher.getType();
                // Only the first requested name whose type equals the matcher's type is checked. A
                // list from ServerNameList's parser holds at most one name per type.
                for (SNIServerName name : requestedServerNames) {
                    if (name.getType() == matcherType) {
                        if (matcher.matches(name)) {
                            return name;
                        }
                        // A rejection by this matcher moves on to the next matcher rather than to
                        // later names. For example, if a matcher rejects "b.example", a later
                        // matcher of the same type may still accept it.
                        break;
                    }
                }
            }

            // Reached when no matcher both shares a type with a requested name and accepts it.
            return null;
        }
    }

    /**
     * Client-side producer of the ClientHello server_name list. Its stored ServerNameList is what
     * the client consumers later check answers against.
     */
    private static final
            class ChServerNameProducer implements ExtensionProducer {
        private static final String[] encodedStrings;

        static {
            String[] target = new String[4];
            String encoded = "";
            for (int index = 0; index < target.length; index++) {
                char[] chars = encoded.toCharArray();
                // XOR every char with a five-value key
                for (int pos = 0; pos < chars.length; pos++) {
                    chars[pos] = (char) (chars[pos] ^ (pos % 5 == 0 ? 90 : (pos % 5 == 1 ? 107 :
                            (pos % 5 == 2 ? 15 : (pos % 5 == 3 ? 46 : 82)))));
                }
                target[index] = new String(chars).intern();
            }
            encodedStrings = target;
        }

        /**
         * Returning null omits the extension. Otherwise the result is a two-byte list length
         * followed by one entry per name.
         */
        @Override
        public byte[] produce(ConnectionContext context, HandshakeType.HandshakeMessage message) throws IOException {
            // The producing happens in client side only.
            ClientHandshakeContext chc = (ClientHandshakeContext)context;

            // A disabled extension produces nothing, so CH_SERVER_NAME stays unset and any server
            // answer is later treated as unexpected.
            if (chc.sslConfig.isAvailable(SSLExtension.CH_SERVER_NAME))
            {
                // when resuming, request the server names of the resumed session
                List<SNIServerName> serverNames;
                // A resumed session asks for the names that session was set up with, so the
                // server's name check on resumption can succeed.
                if (chc.resumingSession && chc.resumedSession != null) {
                    serverNames = chc.resumedSession.getRequestedServerNames();
                } else {
                    serverNames = chc.sslConfig.requestedServerNames;
                }

                // Only a non-empty list is written, which is why the client consumers can read
                // element zero.
                if (serverNames != null && !serverNames.isEmpty()) {
                    // Produce the extension.
                    int listLength = 0;
                    // Each entry costs ENTRY_HEADER_LENGTH bytes plus its encoded name. For
                    // "a.example" (9 bytes) this adds 12, so listLength is 12.
                    for (SNIServerName serverName : serverNames) {
                        listLength += ServerNameList.ENTRY_HEADER_LENGTH +
                                serverName.getEncoded().length;
                    }

                    // Two extra bytes hold the list length itself, so the single-name example
                    // gives a 14-byte array.
                    byte[] extData = new byte[listLength + 2];
                    ByteBuffer m = ByteBuffer.wrap(extData);
                    // The length is written first, and each entry is then a one-byte type followed
                    // by a two-byte length and the name bytes. These are exactly the bytes counted
                    // above, so the array is filled completely.
                    ExtensionIO.putUint16(m, listLength);
                    for (SNIServerName serverName : serverNames) {
                        ExtensionIO.putUint8(m, serverName.getType());
                        ExtensionIO.putBytes16(m, serverName.getEncoded());
                    }

                    // update the context
                    chc.requestedServerNames = serverNames;
                    // A copy of the list is stored for the ServerHello and EncryptedExtensions
                    // consumers to compare against.
                    chc.extensions.put(SSLExtension.CH_SERVER_NAME,
                            new ServerNameList(serverNames));

                    return extData;
                } else {
                    // otherwise, ignore this extension
                    if (SSLLogger.isOn && SSLLogger.isOn(encodedStrings[1])) {
                        SSLLogger.warning(encodedStrings[0]);
                    }
                    // An empty or missing name list omits the extension instead of sending a
                    // zero-length list, which ServerNameList's parser would reject.
                    return null;
                }
            } else {
                if (SSLLogger.isOn && SSLLogger.isOn(encodedStrings[2])) {
                    SSLLogger.warning(encodedStrings[3]);
                }
                // Returning null here, as for an empty list, means no server answer is legal for
                // this connection.
                return null;
            }
        }
    }

    /**
     * Renders a ClientHello server_name body for logs using the same parser as the server
     * consumer. A malformed body returns the parse error's message.
     */
    private static final
            class ChServerNameFormatter implements ExtensionFormatter {

        @Override
        public String toString(ByteBuffer buffer) {
            try {
                // Parsing the full body through the constructor means the same length and
                // duplicate-type rules apply here as in the handshake.
                ServerNameList names = new ServerNameList(buffer);
                return names.toString();
            } catch (IOException ioe) {
                // Parse errors are returned as text so that formatting never throws.
                return ioe.getMessage();
            }
        }
    }

    /**
     * The list of server names of a "server_name" extension.
     */
    static final
    class ServerNameList implements SSLExtension.SSLExtensionValue {
        /**
         * Error and display texts for parsing and toString, read by fixed index.
         */
        private static final String[] encodedStrings;
        /**
         * The entry header is one byte of name type plus a two-byte name length.
         */
        static final int ENTRY_HEADER_LENGTH = 3;
        /**
         * Names in the order they were requested or received, with at most one name per type when
         * built by the parser.
         */
        final List<SNIServerName> serverNames;

        static {
            // The ten slots cover indexes 0 to 9 used by the constructors and toString.
            String[] target = new String[10];
            String encoded = "";
            for (int index = 0; index < target.length; index++) {
                char[] chars = encoded.toCharArray();
                // XOR every char with a five-value key
                for (int pos = 0; pos < chars.length; pos++) {
                    chars[pos] = (char) (chars[pos] ^ (pos % 5 == 0 ? 59 : (pos % 5 == 1 ? 58 :
                            (pos % 5 == 2 ? 38 : (pos % 5 == 3 ? 63 : 74)))));
                }
                target[index] = new String(chars).intern();
            }
            encodedStrings = target;
        }

        /**
         * Used by the client producer. Copying into a new list and wrapping it unmodifiable keeps
         * later changes to the caller's list out of this value.
         */
        private ServerNameList(List<SNIServerName> serverNames) {
            this.serverNames = Collections.unmodifiableList(
                                        new ArrayList<>(serverNames));
        }

        /**
         * Parses a complete body: a two-byte list length that must equal the bytes remaining,
         * followed by type, length and name entries until the buffer is empty.
         */
        private ServerNameList(ByteBuffer m) throws IOException {
            // Fewer than two bytes cannot hold the list length.
            if (m.remaining() < 2) {
                // the minimum message size
                throw new SSLProtocolException(encodedStrings[1]);
            }

            int listLength = ExtensionIO.readUint16(m);       // list length
            // A zero length, or one that differs from what is left, is rejected. For example, a
            // body of 00 0E followed by 14 bytes passes, while 00 0E followed by 13 bytes fails.
            if (listLength == 0 || listLength != m.remaining()) {
                throw new SSLProtocolException(encodedStrings[6]);
            }

            // The map is keyed by name type, so duplicates are caught, and LinkedHashMap keeps the
            // names in wire order for serverNames.
            Map<Integer, SNIServerName> sniMap = new LinkedHashMap<>();
            while (m.hasRemaining()) {
                int nameType = ExtensionIO.readUint8(m);   // name_type
                // This reads a two-byte length and then that many bytes; the length framing of
                // each entry is checked by ExtensionIO.
                byte[] encoded = ExtensionIO.readBytes16(m); // name
                SNIServerName serverName;
                switch (nameType) {
                    case StandardConstants.SNI_HOST_NAME:
                        // An empty host name is rejected before SNIHostName is tried.
                        if (encoded.length == 0) {
                            throw new SSLProtocolException(
                                    encodedStrings[2]);
                        }

                        try {
                            // SNIHostName checks the bytes and throws IllegalArgumentException for
                            // an invalid name. The error is rethrown as SSLProtocolException with
                            // the type, the text, and a hex dump, keeping the cause.
                            serverName = new SNIHostName(encoded);
                        } catch (IllegalArgumentException iae) {
                            throw (SSLProtocolException) new SSLProtocolException(
                                    encodedStrings[7] +
                                            nameType +
                                            encodedStrings[3] +
                                            new String(encoded, StandardCharsets.UTF_8) +
                                            encodedStrings[8] +
                                            HexFormatter.toHexString(encoded) + "").initCause(iae);
                        }
                        break;
                    default:
                        // Types other than host name are kept as opaque UnknownServerName entries
                        // rather than rejected, so they still count toward the duplicate check.
                        try {
                            serverName = new UnknownServerName(nameType, encoded);
                        } catch (IllegalArgumentException iae) {
                            throw (SSLProtocolException) new SSLProtocolException(
                                    encodedStrings[9] +
                                            nameType +
                                            encodedStrings[5] +
                                            HexFormatter.toHexString(encoded) + "").initCause(iae);
                        }
                }

                // A non-null return from put means an earlier name already had this type, which is
                // a protocol error. Two host names fail even if they differ.
                if (sniMap.put(serverName.getType(), serverName) != null) {
                    throw new SSLProtocolException(
                        encodedStrings[4] + serverName.getType());
                }
            }

            // Unlike the list constructor, this list is not wrapped in unmodifiableList.
            this.serverNames = new ArrayList<>(sniMap.values());
        }

        @Override
        public String toString() {
            // The null check covers an empty list, for which a fixed text is returned.
            if (serverNames == null || serverNames.isEmpty()) {
                return encodedStrings[0];
            } else {
                // 512 is only the starting capacity; the builder grows for longer lists.
                StringBuilder builder = new StringBuilder(512);
                for (SNIServerName serverName : serverNames) {
                    builder.append(serverName.toString());
                    builder.append("\n");
                }

                return builder.toString();
            }
        }

        /**
         * Gives a concrete SNIServerName subclass for name types this code does not interpret,
         * keeping their raw bytes and type.
         */
        private static class UnknownServerName extends SNIServerName {
            UnknownServerName(int nameType, byte[] encoded) {
                super(nameType, encoded);
            }
        }
    }
}
