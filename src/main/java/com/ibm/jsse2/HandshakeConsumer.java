/*
 * Parses one incoming handshake message body into the handshake context.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;

interface HandshakeConsumer {
    void consume(HandshakeContext context, ByteBuffer message) throws IOException;
}
