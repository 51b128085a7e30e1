package com.ibm.jsse2;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

final class ClientHandshakeContext extends HandshakeContext {
    // What the client learns of the server, one part at a time.
    final List<ClientExchangeItem> clientItems = new ArrayList<>();
    // The signature schemes the client offered.
    final List<HashAlgorithm> clientHashes = new ArrayList<>();

    ClientHandshakeContext() {
        clientRandom = new RandomBytes(new SecureRandom());
    }
}
