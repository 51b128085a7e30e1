/*
 * Each constant holds a two-byte id, a JCA signature algorithm name, the key algorithm it needs
 * and, for RSASSA-PSS, its parameters. The signing side calls select to pick the first scheme in a
 * list that its key can sign with under the constraints, getting back a signature already
 * initialised for signing. The verifying side looks a received id up with fromId, then gets a
 * verifying signature with the same parameters from newSignature.
 */
package com.ibm.jsse2;

import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.AbstractMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * The TLS 1.2 signature schemes.
 */
enum HashAlgorithm {
    ECDSA_SECP256R1_SHA256(0x0403, "ecdsa_secp256r1_sha256", "SHA256withECDSA", "EC", null),
    ECDSA_SECP384R1_SHA384(0x0503, "ecdsa_secp384r1_sha384", "SHA384withECDSA", "EC", null),
    ECDSA_SECP521R1_SHA512(0x0603, "ecdsa_secp521r1_sha512", "SHA512withECDSA", "EC", null),
    RSA_PSS_RSAE_SHA256(0x0804, "rsa_pss_rsae_sha256", "RSASSA-PSS", "RSA", pss(MGF1ParameterSpec.SHA256, 32)),
    RSA_PSS_RSAE_SHA384(0x0805, "rsa_pss_rsae_sha384", "RSASSA-PSS", "RSA", pss(MGF1ParameterSpec.SHA384, 48)),
    RSA_PSS_RSAE_SHA512(0x0806, "rsa_pss_rsae_sha512", "RSASSA-PSS", "RSA", pss(MGF1ParameterSpec.SHA512, 64)),
    RSA_PKCS1_SHA256(0x0401, "rsa_pkcs1_sha256", "SHA256withRSA", "RSA", null),
    RSA_PKCS1_SHA384(0x0501, "rsa_pkcs1_sha384", "SHA384withRSA", "RSA", null),
    RSA_PKCS1_SHA512(0x0601, "rsa_pkcs1_sha512", "SHA512withRSA", "RSA", null);

    final int id;
    final String name;
    final String algorithm;
    final String keyAlgorithm;
    final PSSParameterSpec pssParams;

    HashAlgorithm(int id, String name, String algorithm, String keyAlgorithm, PSSParameterSpec pssParams) {
        this.id = id;
        this.name = name;
        this.algorithm = algorithm;
        this.keyAlgorithm = keyAlgorithm;
        this.pssParams = pssParams;
    }

    private static PSSParameterSpec pss(MGF1ParameterSpec digest, int saltLength) {
        // The salt length follows the digest size (32 bytes for SHA-256), and trailer field 1 is
        // the usual PSS trailer.
        return new PSSParameterSpec(digest.getDigestAlgorithm(), "MGF1", digest, saltLength, 1);
    }

    /**
     * A linear search over the nine constants; an unknown id returns null, which callers must
     * check.
     */
    static HashAlgorithm fromId(int id) {
        for (HashAlgorithm scheme : values()) {
            if (scheme.id == id) {
                return scheme;
            }
        }
        return null;
    }

    // The size of a scheme's id on the wire.
    static int encodedSize() {
        // Each id goes out as two bytes, so 0x0403 is written as 04 03.
        return 2;
    }

    // The first scheme of the list that fits the key and that the constraints
    // permit, with its signature ready to sign; null when there is none.
    static Map.Entry<HashAlgorithm, TlsHandshakeSignature> select(AlgorithmConstraints constraints,
            List<HashAlgorithm> schemes, SignatureParts.ServerSignaturePart signer, ProtocolVersion version) {
        // Below TLS 1.2 no scheme is chosen: TLS10 and TLS11 return null at once.
        if (!version.supportsSignatureSchemes()) {
            return null;
        }
        for (HashAlgorithm scheme : schemes) {
            // List order decides the result. For an EC key and the list [RSA_PSS_RSAE_SHA256,
            // ECDSA_SECP256R1_SHA256], the first is skipped because its key algorithm is RSA, and
            // the second is returned.
            if (!scheme.keyAlgorithm.equals(signer.key.getAlgorithm())
                    || !constraints.permits(EnumSet.of(CryptoPrimitive.SIGNATURE), scheme.algorithm, null)) {
                continue;
            }
            // The signature is initialised here, before the entry is returned, so the caller can
            // update and sign at once.
            try {
                TlsHandshakeSignature signature = new TlsHandshakeSignature(scheme.algorithm);
                if (scheme.pssParams != null) {
                    signature.initSignWithParams(signer.key, scheme.pssParams, null);
                } else {
                    signature.initSign(signer.key);
                }
                return new AbstractMap.SimpleImmutableEntry<>(scheme, signature);
            } catch (GeneralSecurityException e) {
                // the key does not suit this scheme: try the next
            }
        }
        return null;
    }

    TlsHandshakeSignature newSignature(PublicKey key)
            throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
        TlsHandshakeSignature signature = new TlsHandshakeSignature(algorithm);
        // PSS schemes need the same parameters as the signer, or a valid signature fails to
        // verify.
        if (pssParams != null) {
            signature.initVerifyWithParams(key, pssParams);
        } else {
            signature.initVerify(key);
        }
        return signature;
    }
}
