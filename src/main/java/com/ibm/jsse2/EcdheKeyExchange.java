/*
 * Builds, sends, parses and checks the ECDHE ServerKeyExchange message. On the server, the
 * producer builds the message from the ECDHE key and optional signing key in the context's server
 * items, signs the randoms plus curve parameters, and writes it to the handshake output. On the
 * client, the consumer parses the named curve and point, rebuilds the server's EC public key, and
 * verifies the signature when a client signature key item is present. It then checks the key
 * against the key-agreement constraints and hands key and curve on as a new client item.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.CryptoPrimitive;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.text.MessageFormat;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;

/**
 * Producer and consumer of the ECDHE ServerKeyExchange handshake message.
 */
final class EcdheKeyExchange {
    static final HandshakeConsumer consumer = new EcdheKeyExchangeConsumer();
    static final ExtensionProducer producer = new EcdheKeyExchangeProducer();

    /**
     * A parsed or built message: `signature` is null for unsigned parameters, and `signed` tells
     * whether a hash algorithm id precedes the signature on the wire.
     */
    private static final class EcdheServerKeyExchange extends HandshakeType.HandshakeMessage {
        /**
         * Curve type byte written first on the wire and fed into the signed data; the parsing
         * constructor rejects any other value.
         */
        private static final byte namedCurveType = 3;

        private final SupportedGroups.NamedCurve namedCurve;
        private final byte[] ecPoint;
        private final byte[] signature;
        /**
         * Key the consumer checks against key-agreement constraints and passes on in the new
         * client item.
         */
        private final ECPublicKey publicKey;
        private final boolean signed;
        private final HashAlgorithm hashAlgorithm;
        private static final String[] strings;

        /**
         * Server side: both items must already be in serverItems. The loop stops as soon as both
         * an ECDHE part and a signature part have been seen, so only the first of each kind
         * counts.
         */
        EcdheServerKeyExchange(ConnectionContext context) throws IOException {
            super(context);
            ServerHandshakeContext serverHandshakeContext = (ServerHandshakeContext) context;
            EcdheParts.ServerEcdhePart ecdhePart = null;
            SignatureParts.ServerSignaturePart signatureParts = null;
            for (ServerExchangeItem item : serverHandshakeContext.serverItems) {
                if (item instanceof EcdheParts.ServerEcdhePart) {
                    ecdhePart = (EcdheParts.ServerEcdhePart) item;
                    if (signatureParts != null) {
                        break;
                    }
                } else if (item instanceof SignatureParts.ServerSignaturePart) {
                    signatureParts = (SignatureParts.ServerSignaturePart) item;
                    if (ecdhePart != null) {
                        break;
                    }
                }
            }
            if (ecdhePart == null) {
                throw serverHandshakeContext.alerts.fatal(Alert.ILLEGAL_PARAMETER, strings[38]);
            }
            this.publicKey = ecdhePart.key;
            // The point is encoded against the key's own curve, and the named curve is looked up
            // from the same parameters. A curve with no named entry or no oid is rejected, since
            // the wire form carries only a curve id.
            ECParameterSpec params = this.publicKey.getParams();
            ECPoint w = this.publicKey.getW();
            this.ecPoint = JsseAlgorithms.encodeEcPoint(w, params.getCurve());
            this.namedCurve = SupportedGroups.NamedCurve.fromSpec(params);
            if (this.namedCurve == null || this.namedCurve.oid == null) {
                throw serverHandshakeContext.alerts.fatal(Alert.ILLEGAL_PARAMETER, strings[39] + params);
            }
            // No signing key means anonymous parameters: nothing is signed and send stops after
            // the point.
            if (signatureParts == null) {
                this.signature = null;
                this.hashAlgorithm = null;
                this.signed = false;
                return;
            }
            // When the version supports signature schemes, HashAlgorithm.select picks the hash
            // together with a ready signature object. Otherwise the signature comes from the key's
            // algorithm name alone and no hash id is written.
            this.signed = serverHandshakeContext.version.supportsSignatureSchemes();
            TlsHandshakeSignature tlsHandshakeSignature;
            if (this.signed) {
                Map.Entry<HashAlgorithm, TlsHandshakeSignature> signingHash = HashAlgorithm.select(serverHandshakeContext.constraints, serverHandshakeContext.serverHashes, signatureParts, serverHandshakeContext.version);
                if (signingHash == null) {
                    throw serverHandshakeContext.alerts.fatal(Alert.INTERNAL_ERROR, strings[40] + signatureParts.key.getAlgorithm() + strings[37]);
                }
                this.hashAlgorithm = signingHash.getKey();
                tlsHandshakeSignature = signingHash.getValue();
            } else {
                this.hashAlgorithm = null;
                try {
                    tlsHandshakeSignature = createSignature(signatureParts.key.getAlgorithm(), signatureParts.key);
                } catch (NoSuchAlgorithmException | InvalidKeyException e) {
                    throw serverHandshakeContext.alerts.fatal(Alert.INTERNAL_ERROR, strings[41] + signatureParts.key.getAlgorithm(), e);
                }
            }
            try {
                // The signed bytes must match what the parsing constructor feeds to verify, so
                // both call the same updateSignature.
                updateSignature(tlsHandshakeSignature, serverHandshakeContext.clientRandom.bytes, serverHandshakeContext.serverRandom.bytes, this.namedCurve.id, this.ecPoint);
                this.signature = tlsHandshakeSignature.sign();
            } catch (SignatureException e) {
                throw serverHandshakeContext.alerts.fatal(Alert.INTERNAL_ERROR, strings[36] + signatureParts.key.getAlgorithm(), e);
            }
        }

        /**
         * Client side: reads fields in wire order, curve type (1 byte), curve id (2 bytes), point
         * (8-bit length), then optionally hash id (2 bytes) and signature (16-bit length). Any
         * failure raises a fatal alert.
         */
        EcdheServerKeyExchange(ConnectionContext context, ByteBuffer m) throws IOException {
            super(context);
            ClientHandshakeContext clientHandshakeContext = (ClientHandshakeContext) context;
            byte curveType = (byte) ExtensionIO.readUint8(m);
            if (curveType != namedCurveType) {
                throw clientHandshakeContext.alerts.fatal(Alert.ILLEGAL_PARAMETER, strings[12] + curveType);
            }
            int id = ExtensionIO.readUint16(m);
            this.namedCurve = SupportedGroups.NamedCurve.fromId(id);
            if (this.namedCurve == null) {
                throw clientHandshakeContext.alerts.fatal(Alert.ILLEGAL_PARAMETER, strings[10] + id);
            }
            // The id must be known and also supported here, and the curve needs an oid so its
            // parameter spec can be looked up.
            if (!SupportedGroups.CurveSupport.isSupported(this.namedCurve)) {
                throw clientHandshakeContext.alerts.fatal(Alert.ILLEGAL_PARAMETER, strings[14] + this.namedCurve);
            }
            if (this.namedCurve.oid == null) {
                throw clientHandshakeContext.alerts.fatal(Alert.ILLEGAL_PARAMETER, strings[4] + this.namedCurve);
            }
            ECParameterSpec parameters = JsseAlgorithms.getNamedCurveSpec(this.namedCurve.oid);
            if (parameters == null) {
                throw clientHandshakeContext.alerts.fatal(Alert.ILLEGAL_PARAMETER, strings[16] + this.namedCurve);
            }
            this.ecPoint = ExtensionIO.readBytes8(m);
            // An empty point can't be decoded, so it is rejected before the key factory is called.
            if (this.ecPoint.length == 0) {
                throw clientHandshakeContext.alerts.fatal(Alert.ILLEGAL_PARAMETER, strings[9] + this.namedCurve);
            }
            ECPublicKey key;
            try {
                // Decoding errors and key factory errors all map to ILLEGAL_PARAMETER, since they
                // mean the peer sent a bad point.
                ECPoint point = JsseAlgorithms.decodeEcPoint(this.ecPoint, parameters.getCurve());
                key = (ECPublicKey) JsseAlgorithms.getKeyFactory(strings[1]).generatePublic(new ECPublicKeySpec(point, parameters));
            } catch (NoSuchAlgorithmException | InvalidKeySpecException | IOException e) {
                throw clientHandshakeContext.alerts.fatal(Alert.ILLEGAL_PARAMETER, strings[5] + this.namedCurve, e);
            }
            this.publicKey = key;
            SignatureParts.ClientSignatureKeyPart signatureKeyPart = null;
            // Whether a signature is expected depends only on whether an earlier step added a
            // client signature key item. The first such item is used.
            for (ClientExchangeItem item : clientHandshakeContext.clientItems) {
                if (item instanceof SignatureParts.ClientSignatureKeyPart) {
                    signatureKeyPart = (SignatureParts.ClientSignatureKeyPart) item;
                    break;
                }
            }
            if (signatureKeyPart == null) {
                // unsigned parameters must not carry trailing signature data
                if (m.hasRemaining()) {
                    throw clientHandshakeContext.alerts.fatal(Alert.HANDSHAKE_FAILURE, strings[7]);
                }
                this.hashAlgorithm = null;
                this.signature = null;
                this.signed = false;
                return;
            }
            this.signed = clientHandshakeContext.version.supportsSignatureSchemes();
            if (this.signed) {
                // The hash id is only present on versions with signature schemes. An unknown id
                // and one the client did not offer are both fatal.
                int hashAlgId = ExtensionIO.readUint16(m);
                this.hashAlgorithm = HashAlgorithm.fromId(hashAlgId);
                if (this.hashAlgorithm == null) {
                    throw clientHandshakeContext.alerts.fatal(Alert.HANDSHAKE_FAILURE, strings[6] + hashAlgId + strings[13]);
                }
                if (!clientHandshakeContext.clientHashes.contains(this.hashAlgorithm)) {
                    throw clientHandshakeContext.alerts.fatal(Alert.HANDSHAKE_FAILURE, strings[3] + this.hashAlgorithm.name + strings[11]);
                }
            } else {
                this.hashAlgorithm = null;
            }
            // Read after the optional hash id, with a 16-bit length prefix, matching send.
            this.signature = ExtensionIO.readBytes16(m);
            TlsHandshakeSignature tlsHandshakeSignature;
            if (this.signed) {
                try {
                    // Signed versions build the verifier from the chosen hash and the key. Older
                    // versions choose it from the key algorithm through createSignature, which
                    // calls initVerify because the key here is a public key.
                    tlsHandshakeSignature = this.hashAlgorithm.newSignature(signatureKeyPart.key);
                } catch (NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException e) {
                    throw clientHandshakeContext.alerts.fatal(Alert.INTERNAL_ERROR, strings[15] + this.hashAlgorithm.name, e);
                }
            } else {
                try {
                    tlsHandshakeSignature = createSignature(signatureKeyPart.key.getAlgorithm(), signatureKeyPart.key);
                } catch (NoSuchAlgorithmException | InvalidKeyException e) {
                    throw clientHandshakeContext.alerts.fatal(Alert.INTERNAL_ERROR, strings[0] + signatureKeyPart.key.getAlgorithm(), e);
                }
            }
            try {
                updateSignature(tlsHandshakeSignature, clientHandshakeContext.clientRandom.bytes, clientHandshakeContext.serverRandom.bytes, this.namedCurve.id, this.ecPoint);
                // A false result and a SignatureException both end in HANDSHAKE_FAILURE, so a bad
                // signature can't fall through to key agreement.
                if (!tlsHandshakeSignature.verify(this.signature)) {
                    throw clientHandshakeContext.alerts.fatal(Alert.HANDSHAKE_FAILURE, strings[2]);
                }
            } catch (SignatureException e) {
                throw clientHandshakeContext.alerts.fatal(Alert.HANDSHAKE_FAILURE, strings[8], e);
            }
        }

        @Override
        public HandshakeType getType() {
            return HandshakeType.SERVER_KEY_EXCHANGE;
        }

        /**
         * Body length is 1 (curve type) + 2 (curve id) + 1 (point length) + point, plus 2 +
         * signature length when signed data exists, plus the hash id size when `signed`. For
         * example, a 65-byte point with no signature gives 69.
         */
        @Override
        public int getMessageLength() {
            int signLen = 0;
            if (this.signature != null) {
                signLen = this.signature.length + 2;
                if (this.signed) {
                    signLen += HashAlgorithm.encodedSize();
                }
            }
            return signLen + (4 + this.ecPoint.length);
        }

        /**
         * Field order must stay in step with getMessageLength and the parsing constructor;
         * unsigned messages end right after the point.
         */
        @Override
        public void send(HandshakeOutput hos) throws IOException {
            hos.writeByte(namedCurveType);
            hos.writeShort(this.namedCurve.id);
            hos.writeBytes8(this.ecPoint);
            if (this.signature == null) {
                return;
            }
            if (this.signed) {
                hos.writeShort(this.hashAlgorithm.id);
            }
            hos.writeBytes16(this.signature);
        }

        /**
         * Picks one of three formats: signed with hash name, signature without hash name, or point
         * only.
         */
        @Override
        public String toString() {
            MessageFormat messageFormat;
            HexDumpEncoder hd;
            if (this.signed) {
                messageFormat = new MessageFormat(strings[28], Locale.ENGLISH);
                hd = new HexDumpEncoder();
                return messageFormat.format(new Object[]{this.namedCurve.name, HexFormatter.format(hd.encodeBuffer(this.ecPoint), strings[31]), this.hashAlgorithm.name, HexFormatter.format(hd.encodeBuffer(this.signature), strings[33])});
            } else if (this.signature != null) {
                messageFormat = new MessageFormat(strings[35], Locale.ENGLISH);
                hd = new HexDumpEncoder();
                return messageFormat.format(new Object[]{this.namedCurve.name, HexFormatter.format(hd.encodeBuffer(this.ecPoint), strings[30]), HexFormatter.format(hd.encodeBuffer(this.signature), strings[34])});
            } else {
                messageFormat = new MessageFormat(strings[29], Locale.ENGLISH);
                hd = new HexDumpEncoder();
                return messageFormat.format(new Object[]{this.namedCurve.name, HexFormatter.format(hd.encodeBuffer(this.ecPoint), strings[32])});
            }
        }

        /**
         * Only two key algorithm names are accepted; any other name throws
         * NoSuchAlgorithmException, which both constructors turn into an INTERNAL_ERROR alert. A
         * public key readies the object for verifying, and any other key is cast to PrivateKey and
         * readied for signing.
         */
        private static TlsHandshakeSignature createSignature(String algorithm, Key key) throws NoSuchAlgorithmException, InvalidKeyException {
            TlsHandshakeSignature signature;
            if (algorithm.equals(strings[20])) {
                signature = new TlsHandshakeSignature(strings[22]);
            } else if (algorithm.equals(strings[18])) {
                signature = new TlsHandshakeSignature(strings[27]);
            } else {
                throw new NoSuchAlgorithmException(strings[24] + algorithm);
            }
            if (signature == null) {
                return signature;
            }
            if (key instanceof PublicKey) {
                signature.initVerify((PublicKey) key);
                if (SSLLogger.isOn && SSLLogger.isOn(strings[25])) {
                    SSLLogger.fine(strings[19] + signature + strings[26] + signature.getProvider());
                }
                return signature;
            }
            signature.initSign((PrivateKey) key);
            if (SSLLogger.isOn && SSLLogger.isOn(strings[17])) {
                SSLLogger.fine(strings[23] + signature + strings[21] + signature.getProvider());
            }
            return signature;
        }

        /**
         * Feeds client random, server random, then the curve parameters as they appear on the
         * wire. For example, curve id 23 gives bytes 0x00 and 0x17 after the type byte 3. The
         * point length is cast to one byte, matching the 8-bit length prefix used for the point.
         */
        private static void updateSignature(TlsHandshakeSignature signature, byte[] clientRandom, byte[] serverRandom, int curveId, byte[] ecPoint) throws SignatureException {
            signature.updateBytes(clientRandom);
            signature.updateBytes(serverRandom);
            signature.update(namedCurveType);
            signature.update((byte) ((curveId >> 8) & 255));
            signature.update((byte) (curveId & 255));
            signature.update((byte) ecPoint.length);
            signature.updateBytes(ecPoint);
        }

        static {
            // Builds the message table: each character is XORed with the key entry at its position
            // modulo 5, and the resulting string is interned.
            String[] encoded = {
                    "", "", "", "", "", "", "",
                    "", "", "", "", "", "", "",
                    "", "", "", "", "", "", "",
                    "", "", "", "", "", "", "",
                    "", "", "", "", "", "", "",
                    "", "", "", "", "", "", ""
            };
            int[] key = {124, 20, 31, 122, 123};
            String[] decoded = new String[encoded.length];
            for (int index = 0; index < encoded.length; index++) {
                char[] chars = encoded[index].toCharArray();
                for (int pos = 0; pos < chars.length; pos++) {
                    chars[pos] = (char) (chars[pos] ^ key[pos % 5]);
                }
                decoded[index] = new String(chars).intern();
            }
            strings = decoded;
        }
    }

    /**
     * Runs on the client: parsing also verifies, so the key is only checked and stored after the
     * message has been fully accepted.
     */
    private static final class EcdheKeyExchangeConsumer implements HandshakeConsumer {
        private static final String[] strings;

        @Override
        public void consume(HandshakeContext context, ByteBuffer message) throws IOException {
            ClientHandshakeContext chc = (ClientHandshakeContext) context;
            EcdheServerKeyExchange serverKeyExchange = new EcdheServerKeyExchange(chc, message);
            if (SSLLogger.isOn && SSLLogger.isOn(strings[0])) {
                SSLLogger.fine(strings[1], serverKeyExchange);
            }
            // Rejects the server's public key with INSUFFICIENT_SECURITY if the algorithm
            // constraints don't permit it for key agreement.
            if (!chc.constraints.permits(EnumSet.of(CryptoPrimitive.KEY_AGREEMENT), serverKeyExchange.publicKey)) {
                throw chc.alerts.fatal(Alert.INSUFFICIENT_SECURITY, strings[2]);
            }
            // Stores the server key and curve as a client item for the later client key exchange
            // step.
            chc.clientItems.add(new EcdheParts.ClientEcdhePart(serverKeyExchange.publicKey, serverKeyExchange.namedCurve));
        }

        static {
            // Same table construction as the message class, with its own key.
            String[] encoded = {"", "", ""};
            int[] key = {31, 108, 111, 126, 121};
            String[] decoded = new String[encoded.length];
            for (int index = 0; index < encoded.length; index++) {
                char[] chars = encoded[index].toCharArray();
                for (int pos = 0; pos < chars.length; pos++) {
                    chars[pos] = (char) (chars[pos] ^ key[pos % 5]);
                }
                decoded[index] = new String(chars).intern();
            }
            strings = decoded;
        }
    }

    /**
     * Runs on the server: builds the message from the context, then writes and flushes it itself.
     * It returns null, so the caller gets no extension bytes back.
     */
    private static final class EcdheKeyExchangeProducer implements ExtensionProducer {
        private static final String[] strings;

        @Override
        public byte[] produce(ConnectionContext context, HandshakeType.HandshakeMessage message) throws IOException {
            ServerHandshakeContext shc = (ServerHandshakeContext) context;
            EcdheServerKeyExchange skm = new EcdheServerKeyExchange(shc);
            if (SSLLogger.isOn && SSLLogger.isOn(strings[1])) {
                SSLLogger.fine(strings[0], skm);
            }
            skm.write(shc.outputStream);
            shc.outputStream.flush();
            return null;
        }

        static {
            // Same table construction as the message class, with its own key.
            String[] encoded = {"", ""};
            int[] key = {86, 35, 66, 94, 21};
            String[] decoded = new String[encoded.length];
            for (int index = 0; index < encoded.length; index++) {
                char[] chars = encoded[index].toCharArray();
                for (int pos = 0; pos < chars.length; pos++) {
                    chars[pos] = (char) (chars[pos] ^ key[pos % 5]);
                }
                decoded[index] = new String(chars).intern();
            }
            strings = decoded;
        }
    }
}
