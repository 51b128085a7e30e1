/*
 * Maps the three NIST prime curves between their TLS group id, standard name and OID, and asks
 * JsseAlgorithms whether a curve is available.
 */
package com.ibm.jsse2;

import java.security.spec.ECParameterSpec;

final class SupportedGroups {
    private SupportedGroups() {
    }

    // The NIST prime curves, by their TLS id.
    enum NamedCurve {
        SECP256_R1(23, "secp256r1", "1.2.840.10045.3.1.7"),
        SECP384_R1(24, "secp384r1", "1.3.132.0.34"),
        SECP521_R1(25, "secp521r1", "1.3.132.0.35");

        final int id;
        final String name;
        final String oid;

        NamedCurve(int id, String name, String oid) {
            this.id = id;
            this.name = name;
            this.oid = oid;
        }

        /**
         * Searches the three constants in order; an id with no match, such as 99, yields null, so
         * callers must check the result.
         */
        static NamedCurve fromId(int id) {
            for (NamedCurve curve : values()) {
                if (curve.id == id) {
                    return curve;
                }
            }
            return null;
        }

        /**
         * Compares the name JsseAlgorithms reports for the spec with both the OID and the standard
         * name, so either form finds the curve; any other curve yields null.
         */
        static NamedCurve fromSpec(ECParameterSpec spec) {
            String curveName = JsseAlgorithms.getCurveName(spec);
            for (NamedCurve curve : values()) {
                if (curve.oid.equals(curveName) || curve.name.equals(curveName)) {
                    return curve;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            // Prints the standard name rather than the constant name.
            return name;
        }
    }

    static final class CurveSupport {
        private CurveSupport() {
        }

        static boolean isSupported(NamedCurve curve) {
            return JsseAlgorithms.isCurveSupported(curve.name);
        }
    }
}
