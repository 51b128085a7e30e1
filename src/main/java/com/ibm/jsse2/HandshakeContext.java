/*
 * State of one side's handshake, shared by the client and server subclasses: configuration,
 * negotiated extensions, the randoms, the server names and the algorithm constraints. Handshake
 * messages are written to outputStream. Its flush needs outputRecord to have been set by an output
 * record built on this context.
 */
package com.ibm.jsse2;

import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SNIServerName;

/**
 * What the client and the server handshake share.
 */
abstract class HandshakeContext extends ConnectionContext {
    // Each handshake here is its own connection: fatal alerts go out through its record.
    final ConnectionContext alerts = this;

    final SSLConfig sslConfig = new SSLConfig();
    /**
     * The EnumMap keeps extensions in SSLExtension declaration order and holds each constant at
     * most once.
     */
    final Map<SSLExtension, SSLExtension.SSLExtensionValue> extensions = new EnumMap<>(SSLExtension.class);
    final HandshakeOutput outputStream = new HandshakeOutput(this);

    ProtocolVersion version = ProtocolVersion.TLS12;
    AlgorithmConstraints constraints = PERMIT_ALL;
    /**
     * Both randoms are null until set; ClientHandshakeContext fills clientRandom, and Example
     * copies values between contexts.
     */
    RandomBytes clientRandom;
    RandomBytes serverRandom;

    boolean resumingSession;
    SSLSessionImpl resumedSession;
    List<SNIServerName> requestedServerNames;
    SNIServerName negotiatedName;

    // No algorithm is disabled unless the caller sets constraints.
    private static final AlgorithmConstraints PERMIT_ALL = new AlgorithmConstraints() {
        // Every permits method returns true, so the default constraints never exclude a scheme in
        // HashAlgorithm.select.
        @Override
        public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
            return true;
        }

        @Override
        public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
            return true;
        }

        @Override
        public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key,
                AlgorithmParameters parameters) {
            return true;
        }
    };
}
