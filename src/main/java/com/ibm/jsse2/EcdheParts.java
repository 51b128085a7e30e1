/*
 * Holders for ECDHE public keys used as exchange items: the server part keeps only its key, while
 * the client part also records the named curve; the outer class is never instantiated.
 */
package com.ibm.jsse2;

import java.security.interfaces.ECPublicKey;

final class EcdheParts {
    private EcdheParts() {
    }

    static final class ServerEcdhePart implements ServerExchangeItem {
        final ECPublicKey key;

        ServerEcdhePart(ECPublicKey key) {
            this.key = key;
        }
    }

    static final class ClientEcdhePart implements ClientExchangeItem {
        final ECPublicKey key;
        final SupportedGroups.NamedCurve namedCurve;

        ClientEcdhePart(ECPublicKey key, SupportedGroups.NamedCurve namedCurve) {
            this.key = key;
            this.namedCurve = namedCurve;
        }
    }
}
