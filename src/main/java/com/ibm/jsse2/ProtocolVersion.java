/*
 * Protocol versions with their two-byte ids, split into major and minor bytes for record headers,
 * and the names that toString returns.
 */
package com.ibm.jsse2;

enum ProtocolVersion {
    NONE(-1, "NONE"),
    SSL20Hello(0x0002, "SSLv2Hello"),
    TLS10(0x0301, "TLSv1"),
    TLS11(0x0302, "TLSv1.1"),
    TLS12(0x0303, "TLSv1.2"),
    TLS13(0x0304, "TLSv1.3");

    final int id;
    final String name;
    final byte major;
    final byte minor;

    ProtocolVersion(int id, String name) {
        this.id = id;
        this.name = name;
        // 0x0303 splits into 3 and 3, and NONE's -1 gives 0xFF for both bytes.
        this.major = (byte) (id >>> 8);
        this.minor = (byte) id;
    }

    boolean isUndefined() {
        return this == NONE;
    }

    boolean supportsSignatureSchemes() {
        // True for TLS12 and TLS13 only; NONE and SSL20Hello fall below.
        return id >= TLS12.id;
    }

    @Override
    public String toString() {
        return name;
    }
}
