/*
 * Tests TlsHandshakeSignature by signing and then verifying the same ASCII bytes with fresh key
 * pairs for ECDSA, RSA, RSA over concatenated MD5 and SHA-1 digests, and RSASSA-PSS. Each test
 * builds a signer and a separate verifier and calls init, then update, then sign or verify. The
 * digest and PSS cases also check the signature outside the class, through a raw RSA decrypt or
 * the JDK's own Signature. A last test expects signing with no key to fail.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

class TlsHandshakeSignatureTest {
    /**
     * One fixed message, so a signer and a verifier in each test get the same input.
     */
    private static final byte[] DATA = "handshake parameters".getBytes(StandardCharsets.US_ASCII);

    /**
     * Makes a new key pair on each call, so no test depends on a stored key.
     */
    private static KeyPair keyPair(String algorithm, int size) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
        generator.initialize(size);
        return generator.generateKeyPair();
    }

    @Test
    void signsAndVerifiesWithEcdsaAndRsa() throws Exception {
        // Index i pairs each key with the algorithm at the same position in the array below.
        KeyPair[] keys = {keyPair("EC", 256), keyPair("RSA", 1024)};
        String[] algorithms = {"SHA256withECDSA", "SHA256withRSA"};
        for (int i = 0; i < keys.length; i++) {
            TlsHandshakeSignature signer = new TlsHandshakeSignature(algorithms[i]);
            signer.initSign(keys[i].getPrivate());
            // Gives the first byte alone and the rest as a range, so the single-byte and range
            // updates feed one message.
            signer.update(DATA[0]);
            signer.updateRange(DATA, 1, DATA.length - 1);
            byte[] signature = signer.sign();

            TlsHandshakeSignature verifier = new TlsHandshakeSignature(algorithms[i]);
            verifier.initVerify(keys[i].getPublic());
            verifier.updateBytes(DATA);
            assertTrue(verifier.verify(signature));
            // After the first verify, a single zero byte is checked against the same signature and
            // must fail.
            verifier.updateBytes(new byte[1]);
            assertFalse(verifier.verify(signature));
        }
    }

    @Test
    void withDigestsSignsTheMd5AndSha1Concatenation() throws Exception {
        KeyPair keys = keyPair("RSA", 1024);
        TlsHandshakeSignature signer = new TlsHandshakeSignature("NONEwithRSA");
        // The flag and both digests are set before initSign, on the signer here and on the
        // verifier below.
        signer.useDigests = true;
        signer.setDigests(MessageDigest.getInstance("MD5"), MessageDigest.getInstance("SHA-1"));
        signer.initSign(keys.getPrivate());
        signer.updateBytes(DATA);
        byte[] signature = signer.sign();

        // Decrypting with the public key under PKCS#1 padding recovers the signed block, which
        // must be the bare digests with no algorithm header.
        Cipher raw = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        raw.init(Cipher.DECRYPT_MODE, keys.getPublic());
        // 36 bytes: the 16-byte MD5 digest at offset 0, then the 20-byte SHA-1 digest at offset
        // 16.
        byte[] expected = new byte[36];
        System.arraycopy(MessageDigest.getInstance("MD5").digest(DATA), 0, expected, 0, 16);
        System.arraycopy(MessageDigest.getInstance("SHA-1").digest(DATA), 0, expected, 16, 20);
        assertArrayEquals(expected, raw.doFinal(signature));

        TlsHandshakeSignature verifier = new TlsHandshakeSignature("NONEwithRSA");
        verifier.useDigests = true;
        verifier.setDigests(MessageDigest.getInstance("MD5"), MessageDigest.getInstance("SHA-1"));
        verifier.initVerify(keys.getPublic());
        verifier.updateBytes(DATA);
        // Two leading bytes before the signature check that verifyRange reads from offset 2 for
        // exactly signature.length bytes.
        byte[] framed = new byte[signature.length + 2];
        System.arraycopy(signature, 0, framed, 2, signature.length);
        assertTrue(verifier.verifyRange(framed, 2, signature.length));
    }

    @Test
    void pssWithParameters() throws Exception {
        KeyPair keys = keyPair("RSA", 2048);
        // SHA-256 for both the hash and MGF1, a 32-byte salt and trailer field 1.
        PSSParameterSpec params = new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1);
        TlsHandshakeSignature signer = new TlsHandshakeSignature("RSASSA-PSS");
        signer.initSignWithParams(keys.getPrivate(), params, null);
        signer.updateBytes(DATA);
        byte[] signature = signer.sign();

        TlsHandshakeSignature verifier = new TlsHandshakeSignature("RSASSA-PSS");
        verifier.initVerifyWithParams(keys.getPublic(), params);
        verifier.updateBytes(DATA);
        assertTrue(verifier.verify(signature));

        // The JDK's own verifier must accept the signature too, so it is a standard PSS signature.
        Signature jdk = Signature.getInstance("RSASSA-PSS");
        jdk.setParameter(params);
        jdk.initVerify(keys.getPublic());
        jdk.update(DATA);
        assertTrue(jdk.verify(signature));
    }

    @Test
    void signingNeedsAKey() throws Exception {
        TlsHandshakeSignature signer = new TlsHandshakeSignature("SHA256withRSA");
        assertThrows(InvalidKeyException.class, () -> signer.initSign(null));
    }
}
