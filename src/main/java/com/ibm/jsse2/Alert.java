/*
 * Maps TLS alert description codes to their wire names: describe names each of the six description
 * constants, and LEVEL_FATAL is the level byte that goes before a fatal description.
 */
package com.ibm.jsse2;

/**
 * TLS alert levels and descriptions.
 */
final class Alert {
    static final byte LEVEL_FATAL = 2;

    static final byte UNEXPECTED_MESSAGE = 10;
    static final byte HANDSHAKE_FAILURE = 40;
    static final byte ILLEGAL_PARAMETER = 47;
    static final byte INSUFFICIENT_SECURITY = 71;
    static final byte INTERNAL_ERROR = 80;
    static final byte UNRECOGNIZED_NAME = 112;

    private Alert() {
    }

    static String describe(byte description) {
        switch (description) {
            case UNEXPECTED_MESSAGE:
                return "unexpected_message";
            case HANDSHAKE_FAILURE:
                return "handshake_failure";
            case ILLEGAL_PARAMETER:
                return "illegal_parameter";
            case INSUFFICIENT_SECURITY:
                return "insufficient_security";
            case INTERNAL_ERROR:
                return "internal_error";
            case UNRECOGNIZED_NAME:
                return "unrecognized_name";
            default:
                // Masking reads the byte as unsigned, so (byte) 0xFE gives alert(254) rather than
                // a negative number.
                return "alert(" + (description & 0xFF) + ")";
        }
    }
}
