/*
 * Stand-in for the provider maker's named-curve table: the JDK's "EC"
 * AlgorithmParameters give the parameters of a curve named by OID or name.
 */
package com.ibm.security.ec;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

public final class NamedCurve {
    private NamedCurve() {
    }

    /** The parameters of the named curve, or null for a curve the JDK does not know. */
    public static ECParameterSpec getECParameterSpec(String name) {
        try {
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(new ECGenParameterSpec(name));
            return parameters.getParameterSpec(ECParameterSpec.class);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
