/*
 * Stand-in for the JDK 8 internal sun.misc.SharedSecrets, which JDK 17 lacks.
 * Only the signature access that the library calls, done through public Signature calls.
 */
package sun.misc;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;

public final class SharedSecrets {
    private static final JavaSecuritySignatureAccess signatureAccess = new JavaSecuritySignatureAccess() {
        @Override
        public void initVerify(Signature signature, PublicKey key, AlgorithmParameterSpec params)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            // Here the key is set first and the parameters after it, through public calls. The JDK
            // 8 access passes both to the provider in a single init call.
            signature.initVerify(key);
            if (params != null) {
                signature.setParameter(params);
            }
        }

        @Override
        public void initSign(Signature signature, PrivateKey key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            signature.initSign(key, random);
            if (params != null) {
                signature.setParameter(params);
            }
        }
    };

    private SharedSecrets() {
    }

    public static JavaSecuritySignatureAccess getJavaSecuritySignatureAccess() {
        return signatureAccess;
    }
}
