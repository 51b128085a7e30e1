/*
 * Stand-in for the provider maker's EC parameter helpers: the curve name comes
 * from the JDK's "EC" AlgorithmParameters, and points use the uncompressed
 * form (0x04, X, Y, each at the field size).
 */
package com.ibm.security.ec;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.util.Arrays;

public final class ECParameters {
    private ECParameters() {
    }

    /** The OID of the named curve with these parameters, or null when they name none. */
    public static String getCurveName(ECParameterSpec spec) {
        try {
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(spec);
            return parameters.getParameterSpec(ECGenParameterSpec.class).getName();
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    public static ECPoint decodePoint(byte[] data, EllipticCurve curve) throws IOException {
        int size = fieldSize(curve);
        if (data.length != 2 * size + 1 || data[0] != 4) {
            throw new IOException("not an uncompressed point of " + (2 * size + 1) + " bytes");
        }
        return new ECPoint(new BigInteger(1, Arrays.copyOfRange(data, 1, size + 1)),
                new BigInteger(1, Arrays.copyOfRange(data, size + 1, data.length)));
    }

    public static byte[] encodePoint(ECPoint point, EllipticCurve curve) {
        int size = fieldSize(curve);
        byte[] data = new byte[2 * size + 1];
        data[0] = 4;
        putCoordinate(point.getAffineX(), data, 1, size);
        putCoordinate(point.getAffineY(), data, 1 + size, size);
        return data;
    }

    private static int fieldSize(EllipticCurve curve) {
        return (curve.getField().getFieldSize() + 7) / 8;
    }

    private static void putCoordinate(BigInteger value, byte[] data, int offset, int size) {
        byte[] bytes = value.toByteArray();
        int length = Math.min(bytes.length, size);
        System.arraycopy(bytes, bytes.length - length, data, offset + size - length, length);
    }
}
