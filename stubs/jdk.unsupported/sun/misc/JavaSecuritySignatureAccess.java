/*
 * Stand-in for the JDK 8 internal interface of the same name, which JDK 17 lacks:
 * initialises a Signature together with its parameters.
 */
package sun.misc;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;

public interface JavaSecuritySignatureAccess {
    void initVerify(Signature signature, PublicKey key, AlgorithmParameterSpec params)
            throws InvalidKeyException, InvalidAlgorithmParameterException;

    void initSign(Signature signature, PrivateKey key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException;
}
