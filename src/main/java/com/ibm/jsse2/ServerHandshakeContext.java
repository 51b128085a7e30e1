package com.ibm.jsse2;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

final class ServerHandshakeContext extends HandshakeContext {
    // The server's keys for the key exchange.
    final List<ServerExchangeItem> serverItems = new ArrayList<>();
    // The signature schemes the peer offered, in its order of preference.
    final List<HashAlgorithm> serverHashes = new ArrayList<>();

    ServerHandshakeContext() {
        serverRandom = new RandomBytes(new SecureRandom());
    }
}
