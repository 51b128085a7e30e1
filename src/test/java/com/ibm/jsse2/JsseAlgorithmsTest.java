/*
 * Tests JsseAlgorithms: its factory lookups with and without the com.ibm.jsse2.provider system
 * property, and its helpers for curve names, EC point coding and RSA key size.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

class JsseAlgorithmsTest {
    // Each lookup, with the provider of the JDK's that serves its algorithm.
    private static final Map<Callable<Provider>, String> LOOKUPS = Map.of(
            () -> JsseAlgorithms.getCipher("AES/CBC/NoPadding").getProvider(), "SunJCE",
            () -> JsseAlgorithms.getSignature("SHA256withECDSA").getProvider(), "SunEC",
            () -> JsseAlgorithms.getKeyGenerator("AES").getProvider(), "SunJCE",
            () -> JsseAlgorithms.getKeyPairGenerator("EC").getProvider(), "SunEC",
            () -> JsseAlgorithms.getKeyAgreement("ECDH").getProvider(), "SunEC",
            () -> JsseAlgorithms.getMac("HmacSHA256").getProvider(), "SunJCE",
            () -> JsseAlgorithms.getKeyFactory("RSA").getProvider(), "SunRsaSign",
            () -> JsseAlgorithms.getAlgorithmParameters("EC").getProvider(), "SunEC",
            () -> JsseAlgorithms.getMessageDigest("SHA-256").getProvider(), "SUN");

    /**
     * Sets the provider property only around one lookup and clears it in finally, so a failing
     * lookup cannot leak the setting into later lookups or tests.
     */
    private static Provider lookUpWith(String provider, Callable<Provider> lookup) throws Exception {
        System.setProperty("com.ibm.jsse2.provider", provider);
        try {
            return lookup.call();
        } finally {
            System.clearProperty("com.ibm.jsse2.provider");
        }
    }

    @Test
    void lookupsUseTheConfiguredProviderOrTheJdkList() throws Exception {
        for (Map.Entry<Callable<Provider>, String> lookup : LOOKUPS.entrySet()) {
            String provider = lookup.getValue();
            // With no property set, each lookup must land on the JDK provider paired with it in
            // LOOKUPS.
            assertEquals(provider, lookup.getKey().call().getName());
            assertEquals(provider, lookUpWith(provider, lookup.getKey()).getName());
            // A provider that is not installed must fail with a runtime exception rather than fall
            // back; the expected provider name serves as the failure message.
            assertThrows(RuntimeException.class, () -> lookUpWith("NotInstalled", lookup.getKey()), provider);
        }
    }

    @Test
    void ecHelpersNameCurvesAndCodePoints() throws Exception {
        ECParameterSpec spec = JsseAlgorithms.getNamedCurveSpec("secp256r1");
        // The name comes back as the OID, not as secp256r1.
        assertEquals("1.2.840.10045.3.1.7", JsseAlgorithms.getCurveName(spec));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        ECPoint point = ((ECPublicKey) generator.generateKeyPair().getPublic()).getW();
        byte[] encoded = JsseAlgorithms.encodeEcPoint(point, spec.getCurve());
        // 65 bytes: the uncompressed-point prefix and two 32-byte coordinates.
        assertEquals(65, encoded.length);
        assertEquals(point, JsseAlgorithms.decodeEcPoint(encoded, spec.getCurve()));
        // A point cut to 33 bytes must be rejected.
        assertThrows(IOException.class,
                () -> JsseAlgorithms.decodeEcPoint(Arrays.copyOf(encoded, 33), spec.getCurve()));
        // Prefix 2 marks a compressed point, which decodeEcPoint must reject with an IOException.
        encoded[0] = 2;
        assertThrows(IOException.class, () -> JsseAlgorithms.decodeEcPoint(encoded, spec.getCurve()));
    }

    @Test
    void rsaKeySize() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        RSAPublicKey key = (RSAPublicKey) generator.generateKeyPair().getPublic();
        // The size is reported in bits, matching the 1024 the generator was given.
        assertEquals(1024, JsseAlgorithms.getRsaKeySize(key));
    }
}
