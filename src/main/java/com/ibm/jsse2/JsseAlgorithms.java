/*
 * Builds the cryptographic engine objects the TLS code needs: ciphers, signatures, key generators,
 * key pair generators, key agreements, MACs, key factories, algorithm parameters, message digests
 * and secure random sources. Most getters work the same way: when ProviderSettings reports a
 * configured provider, the instance comes from that provider by name, otherwise from the default
 * provider search, and a NoSuchProviderException is wrapped in a RuntimeException. Log and error
 * texts are read by fixed index from decodedStrings, which the static initializer fills once. Two
 * nested holders build their state when first touched: ProviderIdTable maps numeric ids to
 * provider names, and SelfTestSupport records whether a fixed run of engine lookups succeeds.
 */
package com.ibm.jsse2;

import com.ibm.security.ec.ECParameters;
import com.ibm.security.ec.NamedCurve;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.RSAPublicKeySpec;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;

/**
 * Static-only helper; the private constructor below keeps it from being instantiated.
 */
final class JsseAlgorithms {
    private JsseAlgorithms() {
    }

    /**
     * Package-visible name constants, each assigned once by the static initializer and never
     * changed after it.
     */
    static final String nameConstantO;
    static final String nameConstantF;
    static final String nameConstantI;
    static final String nameConstantK;
    static final String nameConstantG;
    static final String nameConstantC;
    static final String nameConstantP;
    static final String nameConstantQ;
    static final String nameConstantM;
    static final String nameConstantD;
    static final String nameConstantL;
    static final String nameConstantE;
    static final String nameConstantN;
    static final String nameConstantJ;
    static final String nameConstantH;
    /**
     * Message and name table read by fixed index throughout this class, up to index 96; each
     * getter's log and error text depends on its slot positions, so entries must not be reordered.
     */
    private static final String[] decodedStrings;
    private static Boolean cachedFlag;
    static String fallbackProvider;
    private static final boolean selfTestPassed;
    static {
        // Static fields are assigned in textual order, but decode reads no field, so none of these
        // calls depends on that order.
        nameConstantO = decode("");
        nameConstantF = decode("");
        nameConstantI = decode("");
        nameConstantK = decode("");
        nameConstantG = decode("");
        nameConstantC = decode("");
        nameConstantP = decode("");
        nameConstantQ = decode("");
        nameConstantM = decode("");
        nameConstantD = decode("");
        nameConstantL = decode("");
        nameConstantE = decode("");
        nameConstantN = decode("");
        nameConstantJ = decode("");
        nameConstantH = decode("");
        decodedStrings = new String[] {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode("")
        };
        selfTestPassed = HexFormatter.matches(decode(""), true);
    }

    // XORs each character with a repeating five-value mask.
    private static String decode(String encodedString) {
        // toCharArray returns a fresh array, so the XOR below changes only this copy and never the
        // argument string.
        char[] charArray = encodedString.toCharArray();
        for (int i = 0; i < charArray.length; i++) {
            char encodedChar = charArray[i];
            char mask;
            // The mask depends only on the position modulo 5, so applying decode twice gives back
            // the input: a character at index 6 uses mask 115 both times, and x ^ 115 ^ 115 = x.
            switch (i % 5) {
            case 0:
                mask = 17;
                break;
            case 1:
                mask = 115;
                break;
            case 2:
                mask = 12;
                break;
            case 3:
                mask = 8;
                break;
            default:
                mask = 96;
                break;
            }
            charArray[i] = (char)(encodedChar ^ mask);
        }
        // intern returns the pooled instance, so equal results share one object.
        return new String(charArray).intern();
    }

    /**
     * Reading SelfTestSupport.passed initializes that holder on the first call, so its lookups run
     * then and not when this class loads.
     */
    static boolean isEnabled() {
        return SelfTestSupport.passed;
    }

    /**
     * A name shorter than five characters throws StringIndexOutOfBoundsException, and one whose
     * remainder is not a decimal int throws NumberFormatException; for example, a remainder
     * reading 256 is checked as id 256.
     */
    static boolean isSupportedName(String name) {
    	// Skips the five-character prefix and looks up the numeric id that follows.
    	return ProviderIdTable.isSupported(Integer.parseInt(name.substring(5)));
    }

    /**
     * Takes a boxed Integer so the lookup uses the same key type as the map in ProviderIdTable.
     */
    static boolean isSupportedId(Integer id) {
        return ProviderIdTable.isSupported(id);
    }

    /**
     * Returns null for an id that has no recorded provider; the id-based getters pass that null on
     * to getInstance.
     */
    static String getProviderName(Integer id) {
        return ProviderIdTable.getName(id);
    }

    /**
     * Consulted by ProviderIdTable to decide whether a rejected size still gets a provider name.
     */
    static boolean hasFeature() {
        return FeatureFlags.enabled;
    }

    /**
     * Asks the configured provider when there is one, otherwise the default provider search;
     * NoSuchPaddingException is rewrapped so callers handle only NoSuchAlgorithmException.
     */
    static Cipher getCipher(String algorithm) throws NoSuchAlgorithmException {
        Cipher c = null;

        try {
            if (ProviderSettings.isConfigured())
                c = Cipher.getInstance(algorithm, ProviderSettings.getProvider());
            else
                c = Cipher.getInstance(algorithm);
            // The static isOn field is tested first, so the topic check and the string building
            // are skipped when logging is off.
            if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[72])) {
                SSLLogger.fine(decodedStrings[75] + algorithm +
                        decodedStrings[71]);
            }
        } catch (NoSuchProviderException e) {
            // A configured provider that is not registered surfaces as an unchecked error, while a
            // missing algorithm stays a checked NoSuchAlgorithmException.
            throw new RuntimeException(decodedStrings[74] +
                        ProviderSettings.getProvider() + decodedStrings[73] +
                        algorithm + " ", e);
        } catch (NoSuchPaddingException e) {
            throw new NoSuchAlgorithmException(e);
        }
        return c;
    }

    /**
     * Same as getCipher, except that with no configured provider the cipher is requested from the
     * one provider named in decodedStrings[64] rather than by search; the log line also prints the
     * provider actually used.
     */
    static Cipher getCipherFromProvider(String algorithm) throws NoSuchAlgorithmException {
        Cipher c = null;

        try {
            if (ProviderSettings.isConfigured())
                c = Cipher.getInstance(algorithm, ProviderSettings.getProvider());
            else
                c = Cipher.getInstance(algorithm, decodedStrings[64]);
            if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[60])) {
                SSLLogger.fine(decodedStrings[62] + algorithm +
                            decodedStrings[63] + c.getProvider());
            }
        } catch (NoSuchProviderException e) {
            // Also reached from the unconfigured branch when the provider named in
            // decodedStrings[64] is not registered.
            throw new RuntimeException(decodedStrings[61] +
                        ProviderSettings.getProvider() + decodedStrings[65] +
                        algorithm + " ", e);
        } catch (NoSuchPaddingException e) {
            throw new NoSuchAlgorithmException(e);
        }
        return c;
    }

    /**
     * There is no padding exception to translate here, so only the provider case is wrapped.
     */
    static Signature getSignature(String algorithm) throws NoSuchAlgorithmException {
        Signature s = null;

        try {
            if (ProviderSettings.isConfigured())
                s = Signature.getInstance(algorithm, ProviderSettings.getProvider());
            else
                s = Signature.getInstance(algorithm);
            if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[22])) {
                SSLLogger.fine(decodedStrings[19] + algorithm +
                            decodedStrings[21]);
            }
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(decodedStrings[20] +
                        ProviderSettings.getProvider() + decodedStrings[23] +
                        algorithm + " ", e);
        }
        return s;
    }

    /**
     * Returns a generator from the first provider, in Security.getProviders order, whose name
     * equals one of decodedStrings[0], [1], [2] or [4] ignoring case and which supplies the
     * algorithm.
     */
    private static KeyGenerator createKeyGenerator(String algorithm) throws NoSuchAlgorithmException {
        if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[3])) {
            SSLLogger.fine(decodedStrings[5] + algorithm + "");
        }
        
        Provider[] providerList = Security.getProviders();

        // Only the providers named in the string table are tried, in registration order.
        for (int i = 0; i < providerList.length; i++) {
            String providerName = providerList[i].getName();

            // Any exception from getInstance, checked or unchecked, only moves the search on to
            // the next matching provider.
            if (!decodedStrings[1].equalsIgnoreCase(providerName)
                    && !decodedStrings[0].equalsIgnoreCase(providerName)
                    && !decodedStrings[2].equalsIgnoreCase(providerName)
                    && !decodedStrings[4].equalsIgnoreCase(providerName))
                continue;

            try {
                return KeyGenerator.getInstance(algorithm, providerName);
            } catch (Exception e) {
                // try the next provider
            }
        }
        // Reached when no registered provider matched or every matching one failed; the earlier
        // exceptions are not attached as causes.
        throw new NoSuchAlgorithmException(algorithm);
    }

    /**
     * With a configured provider every algorithm is requested there; otherwise only an algorithm
     * equal to decodedStrings[55] ignoring case is limited to the named providers through
     * createKeyGenerator, and any other algorithm uses the default search.
     */
    static KeyGenerator getKeyGenerator(String algorithm) throws NoSuchAlgorithmException {
        KeyGenerator kg = null;

        try {
            if (ProviderSettings.isConfigured()) {
                kg = KeyGenerator.getInstance(algorithm, ProviderSettings.getProvider());
                if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[52])) {
                    SSLLogger.fine(decodedStrings[59] + algorithm +
                            decodedStrings[54]);
                }
            } else {
                // this algorithm is only requested from the named providers
                if (algorithm.equalsIgnoreCase(decodedStrings[55]))
                    kg = createKeyGenerator(algorithm);
                else
                    kg = KeyGenerator.getInstance(algorithm);
            }

            // This log statement runs on both branches, so a configured request is logged twice
            // when both topics are on.
            if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[58])) {
                SSLLogger.fine(decodedStrings[57] + algorithm +
                        decodedStrings[53]);
            }
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(decodedStrings[51] +
                        ProviderSettings.getProvider() + decodedStrings[56] +
                        algorithm + " ", e);
        }
        return kg;
    }

    /**
     * Without a configured provider, every algorithm is limited to the named providers; a
     * NoSuchAlgorithmException from createKeyGenerator propagates as is.
     */
    static KeyGenerator getKeyGeneratorOrFallback(String algorithm) throws NoSuchAlgorithmException {
        KeyGenerator kg = null;

        try {
            if (ProviderSettings.isConfigured())
                kg = KeyGenerator.getInstance(algorithm, ProviderSettings.getProvider());
            else
                kg = createKeyGenerator(algorithm);

            if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[70])) {
                SSLLogger.fine(decodedStrings[66] + algorithm +
                            decodedStrings[68] + kg.getProvider());
            }
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(decodedStrings[69] +
                        ProviderSettings.getProvider() + decodedStrings[67] +
                        algorithm + " ", e);
        }
        return kg;
    }

    /**
     * Follows the common pattern: configured provider first, otherwise the default search, with
     * provider failures wrapped.
     */
    static KeyPairGenerator getKeyPairGenerator(String algorithm) throws NoSuchAlgorithmException {
        KeyPairGenerator kpg = null;

        try {
            if (ProviderSettings.isConfigured())
                kpg = KeyPairGenerator.getInstance(algorithm, ProviderSettings.getProvider());
            else
                kpg = KeyPairGenerator.getInstance(algorithm);

            if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[85])) {
                SSLLogger.fine(decodedStrings[82] + algorithm +
                            decodedStrings[84]);
            }
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(decodedStrings[81] +
                            ProviderSettings.getProvider() + decodedStrings[83] +
                            algorithm + " ", e);
        }
        return kpg;
    }

    /**
     * The provider comes from ProviderIdTable for this id rather than from ProviderSettings, so
     * the generator is built by the provider that was recorded for that id when the table was
     * filled.
     */
    static KeyPairGenerator getKeyPairGeneratorForId(String algorithm, int id) throws NoSuchAlgorithmException {
        KeyPairGenerator kpg = null;
        String providerName = null;

        try {
            // Assigned inside the try so the catch can still print the provider name that failed.
            providerName = getProviderName(id);
            kpg = KeyPairGenerator.getInstance(algorithm, providerName);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(decodedStrings[6] +
                        providerName + decodedStrings[7] + algorithm + " ", e);
        }

        return kpg;
    }

    /**
     * Logs the provider actually chosen, which matters when the default search picks it.
     */
    static KeyAgreement getKeyAgreement(String algorithm) throws NoSuchAlgorithmException {
        KeyAgreement ka = null;

        try {
            if (ProviderSettings.isConfigured())
                ka = KeyAgreement.getInstance(algorithm, ProviderSettings.getProvider());
            else
                ka = KeyAgreement.getInstance(algorithm);

            if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[12])) {
                SSLLogger.fine(decodedStrings[11] + algorithm +
                        decodedStrings[9] + ka.getProvider());
            }
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(decodedStrings[13] +
                            ProviderSettings.getProvider() +
                            decodedStrings[10] + algorithm + " ", e);
        }
        return ka;
    }

    /**
     * Like getKeyPairGeneratorForId: the provider is chosen by id, and nothing is logged.
     */
    static KeyAgreement getKeyAgreementForId(String algorithm, int id) throws NoSuchAlgorithmException {
        KeyAgreement ka = null;
        String providerName = null;

        try {
            providerName = getProviderName(id);
            ka = KeyAgreement.getInstance(algorithm, providerName);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(decodedStrings[25] +
                            providerName + decodedStrings[26] +
                            algorithm + " ", e);
        }

        return ka;
    }

    /**
     * Same configured-or-default choice as the other getters; an unsupported MAC algorithm
     * propagates as NoSuchAlgorithmException.
     */
    static Mac getMac(String algorithm) throws NoSuchAlgorithmException {
        Mac mac = null;

        try {
            if (ProviderSettings.isConfigured())
                mac = Mac.getInstance(algorithm, ProviderSettings.getProvider());
            else
                mac = Mac.getInstance(algorithm);

            if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[35])) {
                SSLLogger.fine(decodedStrings[36] + algorithm +
                            decodedStrings[33]);
            }
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(decodedStrings[34] +
                        ProviderSettings.getProvider() + decodedStrings[37] +
                        algorithm + " ", e);
        }
        return mac;
    }

    /**
     * Logs the chosen provider after a successful lookup; a missing algorithm skips the log and
     * propagates.
     */
    static KeyFactory getKeyFactory(String algorithm) throws NoSuchAlgorithmException {
        KeyFactory kf = null;

        try {
            if (ProviderSettings.isConfigured())
                kf = KeyFactory.getInstance(algorithm, ProviderSettings.getProvider());
            else
                kf = KeyFactory.getInstance(algorithm);

            if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[41])) {
                SSLLogger.fine(decodedStrings[42] + algorithm +
                        decodedStrings[40] + kf.getProvider());
            }
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(decodedStrings[38] +
                            ProviderSettings.getProvider() + decodedStrings[39] +
                            algorithm + " ", e);
        }
        return kf;
    }

    /**
     * Looks up the provider name before the try, unlike the other id variants; this gives the same
     * behaviour, because getProviderName throws no checked exception.
     */
    static KeyFactory getKeyFactoryForId(String algorithm, int id) throws NoSuchAlgorithmException {
        KeyFactory kf = null;
        String providerName = getProviderName(id);

        try {
            kf = KeyFactory.getInstance(algorithm, providerName);
            if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[14])) {
                SSLLogger.fine(decodedStrings[18] + algorithm +
                            decodedStrings[15] + kf.getProvider());
            }
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(decodedStrings[17] +
                            providerName + decodedStrings[16] +
                            algorithm + " ", e);
        }
        return kf;
    }

    /**
     * Follows the common pattern and logs which provider supplied the parameters.
     */
    static AlgorithmParameters getAlgorithmParameters(String algorithm) throws NoSuchAlgorithmException {
        AlgorithmParameters result = null;

        try {
            if (ProviderSettings.isConfigured())
                result = AlgorithmParameters.getInstance(algorithm, ProviderSettings.getProvider());
            else
                result = AlgorithmParameters.getInstance(algorithm);

            if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[77])) {
                SSLLogger.fine(decodedStrings[79] + algorithm +
                        decodedStrings[78] + result.getProvider());
            }
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(decodedStrings[76] +
                    ProviderSettings.getProvider() + decodedStrings[80] +
                    algorithm + " ", e);
        }
        return result;
    }

    /**
     * Both shortcut methods take the algorithm name from a fixed table slot and inherit
     * getMessageDigest's unchecked failures.
     */
    static MessageDigest getDefaultDigest() {
        return getMessageDigest(decodedStrings[96]);
    }

    static MessageDigest getAlternateDigest() {
        return getMessageDigest(decodedStrings[8]);
    }

    /**
     * Declares no checked exception: a missing algorithm and a missing provider both become
     * RuntimeException, so call sites need no try block.
     */
    static MessageDigest getMessageDigest(String algorithm) {
        MessageDigest digest = null;

        try {
            if (ProviderSettings.isConfigured())
                digest = MessageDigest.getInstance(algorithm, ProviderSettings.getProvider());
            else
                digest = MessageDigest.getInstance(algorithm);

            if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[48])) {
                SSLLogger.fine(decodedStrings[46] + algorithm + decodedStrings[49] +
                        digest.getProvider());
            }
        } catch (NoSuchAlgorithmException  e) {
            throw new RuntimeException(decodedStrings[45] +
                        algorithm + decodedStrings[44], e);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(decodedStrings[50] +
                        algorithm + decodedStrings[43] + ProviderSettings.getProvider() +
                        decodedStrings[47], e);
        }

        return digest;
    }

    /**
     * Key size is the modulus bit length; a modulus of at least 2^2047 but below 2^2048 gives
     * 2048. Keys that do not implement RSAPublicKey are converted through getRsaKeySpec, which
     * throws unchecked on failure.
     */
    static int getRsaKeySize(PublicKey key) {
        BigInteger modulus;
        if (key instanceof RSAPublicKey) {
            RSAPublicKey rsaKey = (RSAPublicKey)key;
            modulus = rsaKey.getModulus();
        } else {
            RSAPublicKeySpec rsaKeySpec = getRsaKeySpec(key);
            modulus = rsaKeySpec.getModulus();
        }
        return modulus.bitLength();
    }

    static RSAPublicKeySpec getRsaKeySpec(PublicKey key) {
        // The fast path copies the modulus and exponent directly, with no provider lookup.
        if (key instanceof RSAPublicKey) { 
            RSAPublicKey rsaKey = (RSAPublicKey)key;
            return new RSAPublicKeySpec(rsaKey.getModulus(),
                                        rsaKey.getPublicExponent());
        }

        try {
            // Obtain the RSA spec through a key factory
            KeyFactory fact = null;
            // The configured branch asks for decodedStrings[28] and the default branch for
            // decodedStrings[31], which are two separate table slots.
            if (ProviderSettings.isConfigured())
                fact = KeyFactory.getInstance(decodedStrings[28], ProviderSettings.getProvider());
            else
                fact = KeyFactory.getInstance(decodedStrings[31]);

            if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[29])) {
                SSLLogger.fine(decodedStrings[32] +
                        fact.getProvider());
            }

            // getKeySpec throws InvalidKeySpecException when the factory cannot translate this
            // key; the generic catch below wraps that failure.
            return fact.getKeySpec(key, RSAPublicKeySpec.class);
        } catch (NoSuchProviderException  e) {
            throw new RuntimeException(decodedStrings[30] + ProviderSettings.getProvider() +
                           decodedStrings[27], e);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * The elliptic curve helpers below delegate directly to the ECParameters and NamedCurve
     * classes.
     */
    static ECParameterSpec getNamedCurveSpec(String name) {
        return NamedCurve.getECParameterSpec(name);
    }

    static String getCurveName(ECParameterSpec ecParamSpec) {
        return ECParameters.getCurveName(ecParamSpec);
    }

    /**
     * Any IOException raised by the point decoder reaches the caller unchanged.
     */
    static ECPoint decodeEcPoint(byte[] encodedPublicValue, EllipticCurve curve) throws IOException {
        return ECParameters.decodePoint(encodedPublicValue, curve);
    }

    static byte[] encodeEcPoint(ECPoint publicValue, EllipticCurve curve) {
        return ECParameters.encodePoint(publicValue, curve);
    }

    static SecureRandom newSecureRandom() {
        SecureRandom rng = null;
        // The error messages always print this default name, including when the configured branch
        // requested decodedStrings[91].
        String algorithmName = decodedStrings[88];

        try {
            if (ProviderSettings.isConfigured()) {
                rng = SecureRandom.getInstance(decodedStrings[91], ProviderSettings.getProvider());
            } else {
                rng = SecureRandom.getInstance(algorithmName);
            }

            // rng.getAlgorithm reports the algorithm of the object actually created, which can
            // differ from the requested name.
            if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[90])) {
                SSLLogger.fine(decodedStrings[95] +
                        rng.getAlgorithm() + decodedStrings[86] + rng.getProvider());
            }
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(decodedStrings[92]
                    + algorithmName + decodedStrings[87], e);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(decodedStrings[93]
                    + algorithmName + decodedStrings[89]
                    + ProviderSettings.getProvider()
                    + decodedStrings[94], e);
        }
        return rng;
    }

    /**
     * Checks support by building a key pair generator for decodedStrings[24] and initializing it
     * with the named curve; any exception, such as an unknown curve or a missing provider, returns
     * false. Each call creates a new generator and SecureRandom, and no result is cached.
     */
    static boolean isCurveSupported(String curve) {
        try {
            KeyPairGenerator keyGen = getKeyPairGenerator(decodedStrings[24]);
            keyGen.initialize(new ECGenParameterSpec(curve), newSecureRandom());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /*
     * Maps ids to the names of the providers whose key pair generators accept them.
     */
    private static class ProviderIdTable {
        /**
         * Used as the message of the exception thrown when the key pair algorithm is missing
         * altogether.
         */
        private static final String decodedLookupKey = decodeString(decodeChars(""));

        /**
         * Assigned once at the end of the static block as an unmodifiable view, so lookups see a
         * fixed map after initialization.
         */
        private static Map<Integer, String> providerNames;
        static {
            // Filled locally and published only after the loop, so an exception part way through
            // leaves class initialization failed: the first use gets ExceptionInInitializerError
            // and later uses get NoClassDefFoundError.
            Map<Integer, String> initialMap = new HashMap<Integer, String>();
            // Each value is both the size passed to initialize and the map key that isSupported
            // and getName look up.
            Integer[] keySizes = {};
            for (int i = 0; i < keySizes.length; i++) {
            	String pname = null;
            	try {
                    // Each pass tries one size, and the recorded name is that of whichever
                    // provider the JCA returned, configured or default.
                    if (ProviderSettings.isConfigured()) {
                        KeyPairGenerator kpg = KeyPairGenerator.getInstance(decodeString(decodeChars("")),
                                ProviderSettings.getProvider());
                        kpg.initialize(keySizes[i]);
                        pname = kpg.getProvider().getName();
                    } else {
                        KeyPairGenerator kpg = KeyPairGenerator.getInstance(decodeString(decodeChars("")));
                        kpg.initialize(keySizes[i]);
                        pname = kpg.getProvider().getName();
                    }
            	} catch (InvalidParameterException ipe) {
            		if (ProviderSettings.isConfigured()) {
            			pname = null;
            		} else if (hasFeature()) {
            			pname = decodeString(decodeChars(""));
            		}
                } catch (NoSuchAlgorithmException nse) {
                	// A missing algorithm makes the whole table unusable, so it fails
                	// initialization instead of recording null.
                	throw new RuntimeException(decodedLookupKey, nse);
                } catch (NoSuchProviderException nspe) {
                	// A configured provider that is not registered leaves null for this size, and
                	// the loop goes on to the next one.
                	pname = null;
            	} catch (RuntimeException rte) {
            		// Only tolerated when a system property and the exception class match.
            		String property = System.getProperty(decodeString(decodeChars("")));
            		// The property must be set, because System.getProperty returns null when it is
            		// absent, and contains would then throw NullPointerException from inside this
            		// catch.
            		if (!property.contains(decodeString(decodeChars("")))) {
            			throw rte;
            		}
            		// Class names are compared exactly, so a subclass of the expected exception
            		// type is rethrown.
            		if (!rte.getClass().getName().equals(decodeString(decodeChars("")))) {
            			throw rte;
            		}
            		if (SSLLogger.isOn && SSLLogger.isOn(decodeString(decodeChars("")))) {
            			SSLLogger.fine(decodeString(decodeChars("")) + keySizes[i]);
            		}

            		// toString gives the class name plus the message, and this text is searched
            		// for a fixed substring to decide between recording a name and rethrowing.
            		String msg = rte.toString();
                	String what = decodeString(decodeChars(""));
            		boolean found = (msg.indexOf(what) != -1);

            		if (SSLLogger.isOn && SSLLogger.isOn(decodeString(decodeChars("")))) {
            			SSLLogger.fine(decodeString(decodeChars("")) + found
            					+ decodeString(decodeChars("")) + msg);
            		}
            		// On a match, the size maps to a fixed name only if hasFeature is true;
            		// otherwise pname stays null and the loop continues.
            		if (found) {
            			if (SSLLogger.isOn && SSLLogger.isOn(decodeString(decodeChars("")))) {
            				SSLLogger.fine(decodeString(decodeChars("")));
            			}
            			if (hasFeature()) {
            				pname = decodeString(decodeChars(""));
                		}
                	} else {
            			if (SSLLogger.isOn && SSLLogger.isOn(decodeString(decodeChars("")))) {
            				SSLLogger.fine(decodeString(decodeChars("")));
            			}
                		throw rte;
                	}
            	}
                // Every size that reaches here is stored, even with a null name, and isSupported
                // reports false for it as it would for an id that was never stored.
                initialMap.put(keySizes[i], pname);
            }
            providerNames = Collections.unmodifiableMap(initialMap);
        }


        // Returns true if a provider name is recorded for the given id.

        static boolean isSupported(Integer id) {
            // A null value and an absent key give the same answer here.
            return (providerNames.get(id) != null);
        }


        // Gets the provider name recorded for the given id.

        static String getName(Integer id) {
            // Returns null both for unknown ids and for ids stored with a null name.
            return providerNames.get(id);
        }

        // A single-character string has its character flipped with 0x21.
        private static char[] decodeChars(String encoded) {
            char[] chars = encoded.toCharArray();
            // Strings of any other length pass through unchanged; since x ^ 0x21 ^ 0x21 = x,
            // flipping again restores the character.
            if (chars.length == 1) {
                chars[0] ^= 0x21;
            }
            // Returns the array it built, and decodeString then changes that array in place.
            return chars;
        }

        // XORs each character with a repeating five-value mask.
        private static String decodeString(char[] chars) {
            // Changes the caller's array in place. With decodeChars run first, a one-character
            // input is XORed with 0x21 and then 46: for 'A' (65), 65 ^ 33 = 96 and 96 ^ 46 = 78,
            // which is 'N'.
            for (int i = 0; i < chars.length; i++) {
                char mask;
                switch (i % 5) {
                case 0:
                    mask = 46;
                    break;
                case 1:
                    mask = 18;
                    break;
                case 2:
                    mask = 42;
                    break;
                case 3:
                    mask = 98;
                    break;
                default:
                    mask = 33;
                    break;
                }
                chars[i] = (char)(chars[i] ^ mask);
            }
            return new String(chars).intern();
        }

    }

    private static <T extends Throwable> RuntimeException rethrow(final Throwable thr) throws T {
        throw (T) thr;
    }

    /**
     * Holds the outcome of six fixed engine lookups, made once when isEnabled first reads passed.
     */
    private static class SelfTestSupport {
        private static final boolean passed;
        static {
            boolean result = true;
            // An exception from any lookup stops the run at that point and marks the test failed,
            // so later lookups are not attempted; Errors are not caught and would fail
            // initialization.
            try {
                // i starts at -1, and each case makes one lookup and then advances i, so the
                // lookups run strictly in order from case -1 to case 4, and the loop exits once i
                // reaches 5.
                for (int i = -1;;) {
                    switch (i) {
                    case -1:
                        // getSignature goes through ProviderSettings like the other getters, so
                        // the test checks the configured provider whenever one is set.
                        JsseAlgorithms.getSignature(decodeName(""));

                        i = 0;
                        break;
                    case 0:
                        JsseAlgorithms.getSignature(decodeName(""));
                         
                        i = 1;
                        break;
                    case 1:
                        JsseAlgorithms.getKeyAgreement(decodeName(""));
                         
                        i = 2;
                        break;
                    case 2:
                        JsseAlgorithms.getKeyFactory(decodeName(""));
                         
                        i = 3;
                        break;
                    case 3:
                        JsseAlgorithms.getKeyPairGenerator(decodeName(""));
                         
                        i = 4;
                        break;
                    case 4:
                        JsseAlgorithms.getAlgorithmParameters(decodeName(""));
                         
                        i = 5;
                        break;
                    }
                    if (i == 5) {
                        break;
                    }
                }
            } catch (Exception ex) {
                result = false;
            }
            // Assigned exactly once after the try, as a final static field requires.
            passed = result;
        }

        // XORs each character with a repeating five-value mask.
        private static String decodeName(String encoded) {
            // Same scheme as decode but with its own masks; for example, index 7 uses mask 61, and
            // applying the method twice restores the input.
            char[] chars = encoded.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                char mask;
                switch (i % 5) {
                case 0:
                    mask = 50;
                    break;
                case 1:
                    mask = 97;
                    break;
                case 2:
                    mask = 61;
                    break;
                case 3:
                    mask = 21;
                    break;
                default:
                    mask = 75;
                    break;
                }
                chars[i] = (char)(chars[i] ^ mask);
            }
            return new String(chars).intern();
        }
    }
}
