/*
 * Runs a client and a server context against each other in one process, each with its own output
 * record writing into a byte stream, so every record a side sends can be read back. It first
 * trades the server_name extension and stops if that throws. It then has the server produce a
 * signed ECDHE ServerKeyExchange, which the client consumes from the server's bytes. Last, it
 * encrypts one line of application data under a fresh AES and HMAC key and prints each record.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.List;

import javax.crypto.KeyGenerator;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLException;

/**
 * Runs the exchanges between a client and a server context, each writing its
 * records to a stream of its own: server_name, the ECDHE ServerKeyExchange
 * and encrypted application data.
 * Arguments: the host name the client asks for, the pattern the server accepts.
 */
final class Example {
    private Example() {
    }

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        ClientHandshakeContext client = new ClientHandshakeContext();
        ServerHandshakeContext server = new ServerHandshakeContext();
        ByteArrayOutputStream clientOut = new ByteArrayOutputStream();
        ByteArrayOutputStream serverOut = new ByteArrayOutputStream();
        // The record is not kept: its constructor registers itself as the context's output record,
        // which fatal alerts and handshake flushes then use.
        new SSLOutputRecord(client).setOutputStream(clientOut);
        new SSLOutputRecord(server).setOutputStream(serverOut);
        // Copies the randoms across so both contexts hold the same values, as two peers would
        // after the hellos.
        server.clientRandom = client.clientRandom;
        client.serverRandom = server.serverRandom;

        client.sslConfig.requestedServerNames = List.of(new SNIHostName(args[0]));
        server.sslConfig.sniMatchers = List.of(SNIHostName.createSNIMatcher(args[1]));
        byte[] serverName = SSLExtension.CH_SERVER_NAME.producer.produce(client, null);
        try {
            // An SSLException here goes to the catch, which reads the alert record, if any, from
            // the end of serverOut.
            SSLExtension.CH_SERVER_NAME.consumer.consume(server, null, ByteBuffer.wrap(serverName));
            byte[] answer = SSLExtension.SH_SERVER_NAME.producer.produce(server, null);
            SSLExtension.SH_SERVER_NAME.consumer.consume(client, null, ByteBuffer.wrap(answer));
            System.out.println("server_name: negotiated " + client.negotiatedName);
        } catch (SSLException e) {
            System.out.println("server_name: server sent " + describeAlert(serverOut.toByteArray()));
            return;
        }

        KeyPair ecdhe = ecKeyPair();
        KeyPair signing = ecKeyPair();
        server.serverItems.add(new EcdheParts.ServerEcdhePart((ECPublicKey) ecdhe.getPublic()));
        server.serverItems.add(new SignatureParts.ServerSignaturePart(signing.getPrivate()));
        server.serverHashes.add(HashAlgorithm.ECDSA_SECP256R1_SHA256);
        // The returned bytes are not used; the next line reads the message back from serverOut.
        HandshakeType.SERVER_KEY_EXCHANGE.producer.produce(server, null);
        byte[] record = serverOut.toByteArray();
        System.out.println("ServerKeyExchange record:");
        System.out.print(new HexDumpEncoder().encodeBuffer(record));

        client.clientHashes.add(HashAlgorithm.ECDSA_SECP256R1_SHA256);
        client.clientItems.add(new SignatureParts.ClientSignatureKeyPart(signing.getPublic()));
        try {
            // Skips 9 bytes: the 5-byte record header and the 4-byte handshake header (type and
            // 3-byte length) that HandshakeMessage.write puts first. The consumer therefore gets
            // the message body alone.
            HandshakeType.SERVER_KEY_EXCHANGE.consumer.consume(client, ByteBuffer.wrap(record, 9, record.length - 9));
            System.out.println("client: ServerKeyExchange accepted");
        } catch (SSLException e) {
            System.out.println("client: sent " + describeAlert(clientOut.toByteArray()));
        }

        KeyGenerator aes = KeyGenerator.getInstance("AES");
        aes.init(128);
        CipherBox box = new CipherBox(aes.generateKey(), KeyGenerator.getInstance("HmacSHA256").generateKey(),
                "HmacSHA256");
        ByteArrayOutputStream dataOut = new ByteArrayOutputStream();
        SSLOutputRecord dataRecord = new SSLOutputRecord(new ClientHandshakeContext(), box);
        dataRecord.setOutputStream(dataOut);
        // Records carry TLS 1.2 in their header, and writeHeader also passes this version to
        // CipherBox for the MAC input.
        dataRecord.version = ProtocolVersion.TLS12;
        byte[] data = "GET / HTTP/1.1".getBytes(StandardCharsets.US_ASCII);
        dataRecord.writeApplicationData(data, 0, data.length);
        System.out.println("application data records:");
        ByteBuffer records = ByteBuffer.wrap(dataOut.toByteArray());
        // One write can leave more than one record, so each pass slices off exactly one record by
        // its header.
        while (records.hasRemaining()) {
            // Header bytes 3 and 4 hold the fragment length big-endian; adding the 5 header bytes
            // gives the whole record, so a length of 00 40 makes a 69-byte array.
            byte[] each = new byte[5 + ((records.get(records.position() + 3) & 0xFF) << 8
                    | (records.get(records.position() + 4) & 0xFF))];
            records.get(each);
            System.out.println(HexFormatter.toHexString(each));
        }
    }

    private static KeyPair ecKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    // The description of the alert record that ends the written bytes.
    private static String describeAlert(byte[] written) {
        // An alert record needs 5 header bytes and 2 body bytes, so anything shorter cannot end in
        // one.
        if (written.length < 7) {
            return "no alert";
        }
        byte[] alert = Arrays.copyOfRange(written, written.length - 2, written.length);
        return (alert[0] == Alert.LEVEL_FATAL ? "fatal alert " : "alert ") + Alert.describe(alert[1]);
    }
}
