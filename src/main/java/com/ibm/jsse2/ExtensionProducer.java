package com.ibm.jsse2;

import java.io.IOException;

interface ExtensionProducer {
    // Returns the extension's bytes, or null when it is not to be sent.
    byte[] produce(ConnectionContext context, HandshakeType.HandshakeMessage message) throws IOException;
}
