/*
 * Routes handshake data either straight into a wrapped java.security.Signature or, when built with
 * the algorithm name held in messages[17], into an MD5 and a SHA-1 digest whose combined 36-byte
 * result is handed to the signature only at sign or verify time. The expected order is: construct,
 * call one init method, feed data through the update methods, then call sign, verify or
 * verifyRange. The digestsReset flag is shared by the init, update and digest-combining steps and
 * records whether the digests hold data that has not yet been consumed. Every log and exception
 * text, and the composite algorithm name, comes from the messages table that the static block
 * fills.
 */
package com.ibm.jsse2;

import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

import sun.misc.SharedSecrets;

/**
 * Wraps a Signature for the handshake. In composite mode the data is
 * hashed with separate MD5 and SHA-1 digests, and their 36-byte
 * concatenation is passed to the signature when signing or verifying.
 */
final class TlsHandshakeSignature {

    /**
     * Nineteen strings filled by the static block and read by index: slot 17 is compared with the
     * algorithm name, and the others serve as log category names or as parts of log and exception
     * text.
     */
    private static final String[] messages;
    /**
     * The digests are set only in composite mode or through setDigests, and every method here
     * reads them only while useDigests is true.
     */
    private MessageDigest sha1Digest;
    private MessageDigest md5Digest;
    private Signature signature;
    /**
     * Set to true only by the composite branch of the constructor; it decides where every update
     * goes and whether sign and verify feed the combined digest first.
     */
    boolean useDigests = false;
    /**
     * True while the digests hold no data since their last reset or digest; the update methods
     * clear it, and resetDigests and digestCombined set it.
     */
    private boolean digestsReset;

    TlsHandshakeSignature(String algorithm) throws NoSuchAlgorithmException {
        signature = JsseAlgorithms.getSignature(algorithm);

        /*
         * Composite mode: data goes to the MD5 and SHA-1 digests
         * instead of directly to the signature.
         */
        if (algorithm.equals(messages[17])) {
            useDigests = true;
            md5Digest = JsseAlgorithms.getAlternateDigest();
            sha1Digest = JsseAlgorithms.getDefaultDigest();
            // Marked as reset so that the first init call does not reset digests that have not yet
            // received any data.
            digestsReset = true;
        }
    }

    /**
     * Replaces both digests without touching useDigests or digestsReset, so the new digests are
     * used only if this instance is already in composite mode.
     */
    void setDigests(MessageDigest md5, MessageDigest sha1) {
        md5Digest = md5;
        sha1Digest = sha1;
    }

    /**
     * Reset signature digests.
     */
    private void resetDigests() {
        // Skips the reset when nothing has been fed since the last reset or digest, for example
        // right after construction or after sign.
        if (!digestsReset) {
            md5Digest.reset();
            sha1Digest.reset();
            digestsReset = true;
        }
    }

    void initVerify(PublicKey publicKey) throws InvalidKeyException {
        signature.initVerify(publicKey);

        // The static isOn flag is tested first, so the category lookup and the string building
        // happen only when logging is enabled at all.
        if (SSLLogger.isOn && SSLLogger.isOn(messages[8])) {
            SSLLogger.finest(messages[7] + publicKey.getAlgorithm()
                + messages[9] + signature.getProvider());
        }
    }

    /**
     * Uses the JDK's internal signature access to initialize with the key and the parameters in
     * one call; unlike initVerify, it writes no log line.
     */
    void initVerifyWithParams(PublicKey publicKey, AlgorithmParameterSpec params) throws ProviderException, InvalidAlgorithmParameterException, InvalidKeyException {
        SharedSecrets.getJavaSecuritySignatureAccess().initVerify(signature, publicKey, params);
    }

    void initSign(PrivateKey privateKey) throws InvalidKeyException {
        // A null key is rejected before the digests are reset or the signature is touched, so a
        // failed call leaves the state unchanged.
        if (privateKey == null) {
            throw new InvalidKeyException(messages[16]);
        }

        // Drops any data fed before init, so in composite mode the signature covers only the data
        // that arrives after this call.
        if (useDigests) {
            resetDigests();
        }

        try {
            signature.initSign(privateKey);

            if (SSLLogger.isOn && SSLLogger.isOn(messages[11])) {
                SSLLogger.finest(messages[12]
                    + privateKey.getAlgorithm() + messages[10]
                    + signature.getProvider());
            }
        } catch (ProviderException e) {
            // Wraps the provider failure in a new one that names the algorithm and the provider
            // and keeps the original as its cause.
            throw new ProviderException(messages[13] + signature.getAlgorithm()
                + messages[14] + signature.getProvider().getName()
                + messages[15], e);
        }
    }

    /**
     * Works like initSign, but the caller's SecureRandom is passed on to Signature.initSign and
     * the exception and log texts come from other message slots.
     */
    void initSignWithRandom(PrivateKey privateKey, SecureRandom random) throws InvalidKeyException {
        // check parameters
        if (privateKey == null) {
            throw new InvalidKeyException(messages[0]);
        }
        if (useDigests) {
            resetDigests();
        }

        try {
            // initialize signature
            signature.initSign(privateKey, random);

            if (SSLLogger.isOn && SSLLogger.isOn(messages[2])) {
                SSLLogger.finest(messages[5]
                    + privateKey.getAlgorithm() + messages[6]
                    + signature.getProvider());
            }
        } catch (ProviderException e) {
            throw new ProviderException(messages[3] + signature.getAlgorithm()
                + messages[4] + signature.getProvider().getName()
                + messages[1], e);
        }
    }

    /**
     * Resets the digests like the other sign initializers, then initializes with the key,
     * parameters and random in one internal call, with no logging and no rewrapping of a
     * ProviderException.
     */
    void initSignWithParams(PrivateKey privateKey, AlgorithmParameterSpec params, SecureRandom random) throws
        ProviderException, InvalidAlgorithmParameterException, InvalidKeyException {
        // check parameters
        if (privateKey == null) {
            throw new InvalidKeyException(messages[18]);
        }
        if (useDigests) {
            resetDigests();
        }
        SharedSecrets.getJavaSecuritySignatureAccess().initSign(signature, privateKey, params, random);
    }

    void update(byte data) throws SignatureException {
        if (useDigests) {
            // Clearing the flag ensures that the next init call really resets the digests.
            digestsReset = false;
            md5Digest.update(data);
            sha1Digest.update(data);
        } else {
            signature.update(data);
        }
    }

    void updateBytes(byte[] data) throws SignatureException {
        // Covers the whole array; a null array fails on data.length before any state changes.
        updateRange(data, 0, data.length);
    }

    /**
     * The offset and length go unchanged to both digests or to the signature, which check them
     * against the array.
     */
    void updateRange(byte[] data, int offset, int length) throws SignatureException {
        if (useDigests) {
            digestsReset = false;
            md5Digest.update(data, offset, length);
            sha1Digest.update(data, offset, length);
        } else {
            signature.update(data, offset, length);
        }
    }

    private byte[] digestCombined() throws DigestException {
        if (useDigests) {
            // MD5 fills bytes 0 to 15 and SHA-1 fills bytes 16 to 35, which gives 16 + 20 = 36
            // bytes.
            byte digests[] = new byte[36];
            md5Digest.digest(digests, 0, 16);
            sha1Digest.digest(digests, 16, 20);
            // MessageDigest.digest completes and resets each digest, so the flag can be set
            // without calling resetDigests.
            digestsReset = true;
            return digests;
        } else {
            // Only reached in direct mode, and sign and verify call this only when useDigests is
            // true.
            return null;
        }
    }

    byte[] sign() throws SignatureException {
        if (useDigests) {
            try {
                // In composite mode the signature receives only the 36-byte block, because the
                // update methods sent no data to it directly.
                signature.update(digestCombined());
            } catch (GeneralSecurityException gse) {
                // A DigestException from the combining step is rethrown as a SignatureException
                // with that exception as its cause, which keeps the declared throws clause.
                throw (SignatureException) new SignatureException().initCause(gse);
            }
        }
        return signature.sign();
    }

    /**
     * Checks the whole targetSignature array; in composite mode the combined digest is pushed into
     * the signature first, just as sign does.
     */
    boolean verify(byte[] targetSignature) throws SignatureException {
        if (useDigests) {
            try {
                signature.update(digestCombined());
            } catch (GeneralSecurityException gse) {
                throw (SignatureException) new SignatureException().initCause(gse);
            }
        }
        return signature.verify(targetSignature, 0, targetSignature.length);
    }

    /**
     * Works like verify, but only the given slice of targetSignature is checked.
     */
    boolean verifyRange(byte[] targetSignature, int offset, int length) throws SignatureException {
        if (useDigests) {
            try {
                signature.update(digestCombined());
            } catch (GeneralSecurityException gse) {
                throw (SignatureException) new SignatureException().initCause(gse);
            }
        }
        return signature.verify(targetSignature, offset, length);
    }

    /**
     * Calls made straight on the returned Signature bypass the digest routing used in composite
     * mode.
     */
    Signature getSignature() {
        return signature;
    }

    Provider getProvider() {
        return signature.getProvider();
    }

    /**
     * Parameters go straight to the wrapped signature, whatever mode this instance is in.
     */
    void setParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        signature.setParameter(params);
    }

    static {
        // Each pass of the outer loop decodes one string and stores it in the next slot, from slot
        // 0 to slot 18.
        String[] values = new String[19];
        String[] target = values;
        int index = 0;
        String encoded = "";
        // The starting step of -1 sends the first stored string through the default case, which
        // writes slot 0.
        int step = -1;
        outer: while (true) {
            int current = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int remaining = length;
            char[] buffer = chars;
            int mode;
            // A one-character string is decoded at once; a longer one first goes through the
            // completion check in mode 1.
            if (length == 1) {
                mode = 0;
            } else {
                mode = 1;
            }
            // The loop switches between mode 0, which decodes one character, and mode 1, which
            // checks whether every character has been decoded.
            while (true) {
                if (mode == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int key;
                        // The key repeats every five characters; for example, position 7 gives 7 %
                        // 5 = 2, which selects key 1.
                        switch (pos % 5) {
                            case 0:
                                key = 35;
                                break;
                            case 1:
                                key = 101;
                                break;
                            case 2:
                                key = 1;
                                break;
                            case 3:
                                key = 87;
                                break;
                            default:
                                key = 27;
                                break;
                        }
                        // The character is XORed with the key and written back into the same
                        // buffer.
                        work[at] = (char) (ch ^ key);
                        pos++;
                        // For any non-empty string remaining is non-zero, so each mode 0 pass
                        // decodes exactly one character.
                        if (remaining != 0) {
                            break;
                        }
                        work = buffer;
                        at = remaining;
                    }
                    mode = 1;
                    continue;
                }
                // Once pos reaches the string length, every character has been processed.
                if (remaining <= pos) {
                    String decoded = new String(buffer).intern();
                    // The default case stores slot 0 and moves on to step 0, each case k then
                    // stores slot k + 1, and case 17 stores slot 18 and ends the loop.
                    switch (current) {
                        case 0:
                            target[index] = decoded;
                            target = values;
                            index = 2;
                            encoded = "";
                            step = 1;
                            continue outer;
                        case 1:
                            target[index] = decoded;
                            target = values;
                            index = 3;
                            encoded = "";
                            step = 2;
                            continue outer;
                        case 2:
                            target[index] = decoded;
                            target = values;
                            index = 4;
                            encoded = "";
                            step = 3;
                            continue outer;
                        case 3:
                            target[index] = decoded;
                            target = values;
                            index = 5;
                            encoded = "";
                            step = 4;
                            continue outer;
                        case 4:
                            target[index] = decoded;
                            target = values;
                            index = 6;
                            encoded = "";
                            step = 5;
                            continue outer;
                        case 5:
                            target[index] = decoded;
                            target = values;
                            index = 7;
                            encoded = "";
                            step = 6;
                            continue outer;
                        case 6:
                            target[index] = decoded;
                            target = values;
                            index = 8;
                            encoded = "";
                            step = 7;
                            continue outer;
                        case 7:
                            target[index] = decoded;
                            target = values;
                            index = 9;
                            encoded = "";
                            step = 8;
                            continue outer;
                        case 8:
                            target[index] = decoded;
                            target = values;
                            index = 10;
                            encoded = "";
                            step = 9;
                            continue outer;
                        case 9:
                            target[index] = decoded;
                            target = values;
                            index = 11;
                            encoded = "";
                            step = 10;
                            continue outer;
                        case 10:
                            target[index] = decoded;
                            target = values;
                            index = 12;
                            encoded = "";
                            step = 11;
                            continue outer;
                        case 11:
                            target[index] = decoded;
                            target = values;
                            index = 13;
                            encoded = "";
                            step = 12;
                            continue outer;
                        case 12:
                            target[index] = decoded;
                            target = values;
                            index = 14;
                            encoded = "";
                            step = 13;
                            continue outer;
                        case 13:
                            target[index] = decoded;
                            target = values;
                            index = 15;
                            encoded = "";
                            step = 14;
                            continue outer;
                        case 14:
                            target[index] = decoded;
                            target = values;
                            index = 16;
                            encoded = "";
                            step = 15;
                            continue outer;
                        case 15:
                            target[index] = decoded;
                            target = values;
                            index = 17;
                            encoded = "";
                            step = 16;
                            continue outer;
                        case 16:
                            target[index] = decoded;
                            target = values;
                            index = 18;
                            encoded = "";
                            step = 17;
                            continue outer;
                        case 17:
                            target[index] = decoded;
                            break outer;
                        default:
                            target[index] = decoded;
                            target = values;
                            index = 1;
                            encoded = "";
                            step = 0;
                            continue outer;
                    }
                }
                mode = 0;
            }
        }
        // The field is assigned only after all 19 slots have been written.
        messages = values;
    }
}
