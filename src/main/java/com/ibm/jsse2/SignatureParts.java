/*
 * Wraps signing keys as key-exchange items: a private key that the server adds to its items, and a
 * public key held among the client's items.
 */
package com.ibm.jsse2;

import java.security.PrivateKey;
import java.security.PublicKey;

final class SignatureParts {
    private SignatureParts() {
    }

    static final class ServerSignaturePart implements ServerExchangeItem {
        final PrivateKey key;

        ServerSignaturePart(PrivateKey key) {
            this.key = key;
        }
    }

    static final class ClientSignatureKeyPart implements ClientExchangeItem {
        final PublicKey key;

        ClientSignatureKeyPart(PublicKey key) {
            this.key = key;
        }
    }
}
