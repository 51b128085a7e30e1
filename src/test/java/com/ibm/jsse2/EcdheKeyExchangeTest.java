/*
 * Tests the ECDHE ServerKeyExchange message. The server context gets a fresh secp256r1 public key
 * and a client random, the producer writes through an output record into a byte stream, and
 * Records parses that stream back. The checks cover the named-curve parameters, the signature and
 * its chosen scheme, the fatal alerts a failing server sends, and the alerts a client sends when
 * it rejects parameters.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLException;

import org.junit.jupiter.api.Test;

class EcdheKeyExchangeTest {
    /**
     * JUnit creates a new instance for each test method, so each test gets its own context, stream
     * and ECDHE key pair.
     */
    private final ServerHandshakeContext shc = new ServerHandshakeContext();
    private final ByteArrayOutputStream serverOut = new ByteArrayOutputStream();
    private final KeyPair ecdhe = ecKeyPair();

    EcdheKeyExchangeTest() {
        // Ties a record to the context, so the producer's message and any alert land in serverOut.
        new SSLOutputRecord(shc).setOutputStream(serverOut);
        // The signature covers the client random, so the server context takes one from a fresh
        // client context.
        shc.clientRandom = new ClientHandshakeContext().clientRandom;
        shc.serverItems.add(new EcdheParts.ServerEcdhePart((ECPublicKey) ecdhe.getPublic()));
    }

    private static KeyPair ecKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the producer and checks that it wrote exactly one handshake record holding one
     * ServerKeyExchange, and that the low two bytes of its length match the body; returns the
     * message with its four-byte header.
     */
    private byte[] produce() throws Exception {
        HandshakeType.SERVER_KEY_EXCHANGE.producer.produce(shc, null);
        List<byte[]> records = Records.split(serverOut.toByteArray());
        assertEquals(1, records.size());
        assertEquals(ContentType.HANDSHAKE.id, records.get(0)[0]);
        byte[] message = Records.fragment(records.get(0));
        assertEquals(HandshakeType.SERVER_KEY_EXCHANGE.id, message[0]);
        assertEquals(message.length - 4, ((message[2] & 0xFF) << 8) | (message[3] & 0xFF));
        return message;
    }

    // What the signature covers: both randoms, then the parameters.
    private byte[] signedParams(byte[] params) {
        // 64 bytes hold the two 32-byte randoms.
        ByteBuffer signed = ByteBuffer.allocate(64 + params.length);
        return signed.put(shc.clientRandom.bytes).put(shc.serverRandom.bytes).put(params).array();
    }

    @Test
    void serverSignsTheParametersWithTheChosenScheme() throws Exception {
        KeyPair signer = ecKeyPair();
        shc.serverItems.add(new SignatureParts.ServerSignaturePart(signer.getPrivate()));
        // The peer lists an RSA scheme first, but the signing key is EC, so the test expects the
        // ECDSA scheme that follows.
        shc.serverHashes.addAll(List.of(HashAlgorithm.RSA_PKCS1_SHA256, HashAlgorithm.ECDSA_SECP384R1_SHA384));
        byte[] message = produce();

        byte[] point = JsseAlgorithms.encodeEcPoint(((ECPublicKey) ecdhe.getPublic()).getW(),
                ((ECPublicKey) ecdhe.getPublic()).getParams().getCurve());
        // ECParameters: curve type 3 (named_curve), the two-byte group id 23 for secp256r1, then
        // the one-byte point length and the point itself.
        byte[] params = new byte[4 + point.length];
        params[0] = 3;
        params[2] = 23;
        params[3] = (byte) point.length;
        System.arraycopy(point, 0, params, 4, point.length);
        assertArrayEquals(params, Arrays.copyOfRange(message, 4, 4 + params.length));

        // After the parameters come the two-byte scheme id, the two-byte signature length and the
        // signature, with nothing left over.
        ByteBuffer rest = ByteBuffer.wrap(message, 4 + params.length, message.length - 4 - params.length);
        assertEquals(HashAlgorithm.ECDSA_SECP384R1_SHA384.id, rest.getShort());
        byte[] signature = new byte[rest.getShort()];
        rest.get(signature);
        assertEquals(0, rest.remaining());
        Signature verifier = Signature.getInstance("SHA384withECDSA");
        verifier.initVerify(signer.getPublic());
        verifier.update(signedParams(params));
        assertTrue(verifier.verify(signature));
    }

    @Test
    void withoutASigningPartTheMessageIsUnsigned() throws Exception {
        byte[] message = produce();
        // 4 header bytes, 4 parameter bytes and a 65-byte uncompressed secp256r1 point; no scheme
        // or signature follows.
        assertEquals(4 + 4 + 65, message.length);
    }

    @Test
    void serverFailuresAreFatalAlerts() throws Exception {
        // An EC signing key with only an RSA scheme on offer leaves nothing to sign with, and the
        // producer reports this as internal_error.
        shc.serverItems.add(new SignatureParts.ServerSignaturePart(ecKeyPair().getPrivate()));
        shc.serverHashes.add(HashAlgorithm.RSA_PKCS1_SHA256);
        assertThrows(SSLException.class, () -> HandshakeType.SERVER_KEY_EXCHANGE.producer.produce(shc, null));
        Records.assertAlert(serverOut.toByteArray(), Alert.INTERNAL_ERROR);

        // A context with no ECDHE part at all draws illegal_parameter.
        ServerHandshakeContext noEcdhe = new ServerHandshakeContext();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new SSLOutputRecord(noEcdhe).setOutputStream(out);
        assertThrows(SSLException.class, () -> HandshakeType.SERVER_KEY_EXCHANGE.producer.produce(noEcdhe, null));
        Records.assertAlert(out.toByteArray(), Alert.ILLEGAL_PARAMETER);

        // a curve that has no TLS id here
        ECParameterSpec k1 = JsseAlgorithms.getNamedCurveSpec("secp256k1");
        // Uses the curve's generator as the public point, which gives a valid key on that curve
        // without generating a pair.
        ECPublicKey unnamed = (ECPublicKey) KeyFactory.getInstance("EC")
                .generatePublic(new ECPublicKeySpec(k1.getGenerator(), k1));
        ServerHandshakeContext otherCurve = new ServerHandshakeContext();
        out.reset();
        new SSLOutputRecord(otherCurve).setOutputStream(out);
        otherCurve.serverItems.add(new EcdheParts.ServerEcdhePart(unnamed));
        assertThrows(SSLException.class, () -> HandshakeType.SERVER_KEY_EXCHANGE.producer.produce(otherCurve, null));
        Records.assertAlert(out.toByteArray(), Alert.ILLEGAL_PARAMETER);
    }

    @Test
    void clientChecksEndInFatalAlerts() throws Exception {
        // Keeps just the 69 bytes of ECParameters, which is what the client consumer reads.
        byte[] valid = Arrays.copyOfRange(produce(), 4, 4 + 4 + 65);
        byte[] notNamed = valid.clone();
        // Curve type 1 is not a named curve, and group id 99 is none of the three known ids.
        notNamed[0] = 1;
        byte[] unknownCurve = valid.clone();
        unknownCurve[2] = 99;
        // the valid message stops at the curve check, which reads a hidden name
        for (byte[] message : new byte[][] {notNamed, unknownCurve, valid}) {
            ClientHandshakeContext chc = new ClientHandshakeContext();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new SSLOutputRecord(chc).setOutputStream(out);
            assertThrows(SSLException.class,
                    () -> HandshakeType.SERVER_KEY_EXCHANGE.consumer.consume(chc, ByteBuffer.wrap(message)));
            Records.assertAlert(out.toByteArray(), Alert.ILLEGAL_PARAMETER);
            // A rejected message must add no key to the client's items.
            assertTrue(chc.clientItems.isEmpty());
        }
    }
}
