package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Protects record fragments: the null box leaves them as they are; the real
 * box is AES in CBC mode with an HMAC, an explicit IV before each fragment.
 */
final class CipherBox {
    static final CipherBox NULL = new CipherBox(new Engine(null, null));

    final Engine engine;
    private final SecureRandom random = new SecureRandom();
    private long sequenceNumber;

    private CipherBox(Engine engine) {
        this.engine = engine;
    }

    CipherBox(SecretKey aesKey, SecretKey macKey, String macAlgorithm) throws GeneralSecurityException {
        this(new Engine(JsseAlgorithms.getCipher("AES/CBC/NoPadding"), JsseAlgorithms.getMac(macAlgorithm)));
        engine.cipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(new byte[16]));
        engine.mac.init(macKey);
    }

    int getOverhead() {
        return engine.isNull() ? 0 : engine.cipher.getBlockSize();
    }

    boolean isCbcBlock() {
        return !engine.isNull();
    }

    // The largest payload of a record of at most limit bytes.
    int getMaxPayload(int limit, int headerSize) {
        int room = limit - headerSize;
        if (engine.isNull()) {
            return room;
        }
        int blockSize = engine.cipher.getBlockSize();
        room -= blockSize;
        return room - room % blockSize - 1 - engine.mac.getMacLength();
    }

    // The protected fragment: the explicit IV, then payload, MAC and padding encrypted.
    byte[] encrypt(byte contentType, ProtocolVersion version, byte[] buf, int offset, int length)
            throws IOException {
        if (engine.isNull()) {
            return Arrays.copyOfRange(buf, offset, offset + length);
        }
        try {
            engine.mac.update(ByteBuffer.allocate(13).putLong(sequenceNumber++).put(contentType)
                    .put(version.major).put(version.minor).putShort((short) length).array());
            engine.mac.update(buf, offset, length);
            byte[] mac = engine.mac.doFinal();
            int blockSize = engine.cipher.getBlockSize();
            int padding = blockSize - (length + mac.length) % blockSize;
            byte[] plain = new byte[blockSize + length + mac.length + padding];
            // A random first block: encrypted, it serves the peer as the explicit IV.
            byte[] iv = new byte[blockSize];
            random.nextBytes(iv);
            System.arraycopy(iv, 0, plain, 0, blockSize);
            System.arraycopy(buf, offset, plain, blockSize, length);
            System.arraycopy(mac, 0, plain, blockSize + length, mac.length);
            Arrays.fill(plain, plain.length - padding, plain.length, (byte) (padding - 1));
            return engine.cipher.doFinal(plain);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    static final class Engine {
        final Cipher cipher;
        final Mac mac;

        Engine(Cipher cipher, Mac mac) {
            this.cipher = cipher;
            this.mac = mac;
        }

        boolean isNull() {
            return cipher == null;
        }
    }
}
