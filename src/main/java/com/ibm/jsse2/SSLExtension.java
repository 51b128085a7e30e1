/*
 * Handshake extensions, each binding a wire id and name to the producer, consumer and formatter
 * used for the message that carries it.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;

enum SSLExtension {
    /**
     * The three constants share id 0 and the name server_name, so a lookup by id alone cannot tell
     * them apart. In Example the client produces CH_SERVER_NAME for the server to consume, and
     * SH_SERVER_NAME goes back the other way.
     */
    CH_SERVER_NAME(0, "server_name", ServerNameExtension.chProducer,
            ServerNameExtension.chConsumer, ServerNameExtension.chFormatter),
    SH_SERVER_NAME(0, "server_name", ServerNameExtension.shProducer,
            ServerNameExtension.shConsumer, ServerNameExtension.eeFormatter),
    EE_SERVER_NAME(0, "server_name", ServerNameExtension.eeProducer,
            ServerNameExtension.eeConsumer, ServerNameExtension.eeFormatter);

    final int id;
    final String name;
    final ExtensionProducer producer;
    final SSLExtensionConsumer consumer;
    final ExtensionFormatter formatter;

    SSLExtension(int id, String name, ExtensionProducer producer,
            SSLExtensionConsumer consumer, ExtensionFormatter formatter) {
        this.id = id;
        this.name = name;
        this.producer = producer;
        this.consumer = consumer;
        this.formatter = formatter;
    }

    interface SSLExtensionConsumer {
        void consume(ConnectionContext context, HandshakeType.HandshakeMessage message,
                ByteBuffer buffer) throws IOException;
    }

    // The parsed content of an extension, kept in a handshake context.
    interface SSLExtensionValue {
    }
}
