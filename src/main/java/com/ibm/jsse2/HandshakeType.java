/*
 * Handshake message types with their wire ids, pairing each with the consumer that parses it and
 * the producer that writes it; client_hello has neither here.
 */
package com.ibm.jsse2;

import java.io.IOException;

enum HandshakeType {
    CLIENT_HELLO((byte) 1, "client_hello", null, null),
    SERVER_KEY_EXCHANGE((byte) 12, "server_key_exchange",
            EcdheKeyExchange.consumer, EcdheKeyExchange.producer);

    final byte id;
    final String name;
    final HandshakeConsumer consumer;
    final ExtensionProducer producer;

    HandshakeType(byte id, String name, HandshakeConsumer consumer, ExtensionProducer producer) {
        this.id = id;
        this.name = name;
        this.consumer = consumer;
        this.producer = producer;
    }

    abstract static class HandshakeMessage {
        final ConnectionContext context;

        HandshakeMessage(ConnectionContext context) {
            this.context = context;
        }

        abstract HandshakeType getType();

        abstract int getMessageLength();

        abstract void send(HandshakeOutput hos) throws IOException;

        // The handshake header (type, 3-byte length), then the body.
        void write(HandshakeOutput hos) throws IOException {
            int length = getMessageLength();
            hos.writeByte(getType().id);
            // Three bytes, big-endian, so a 300-byte body gives 00 01 2C. getMessageLength must
            // equal what send writes, or the header misstates the body.
            hos.writeByte(length >> 16);
            hos.writeByte(length >> 8);
            hos.writeByte(length);
            send(hos);
        }
    }
}
