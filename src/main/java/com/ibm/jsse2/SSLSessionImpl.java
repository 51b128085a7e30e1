/*
 * Holds a resumable session's server name and an unmodifiable copy of the names the client
 * requested, for later handshakes to compare against.
 */
package com.ibm.jsse2;

import java.util.List;

import javax.net.ssl.SNIServerName;

/**
 * The server names of a session that a handshake resumes.
 */
final class SSLSessionImpl {
    final SNIServerName serverName;
    private final List<SNIServerName> requestedServerNames;

    SSLSessionImpl(SNIServerName serverName, List<SNIServerName> requestedServerNames) {
        this.serverName = serverName;
        // List.copyOf throws NullPointerException on a null list or a null element.
        this.requestedServerNames = List.copyOf(requestedServerNames);
    }

    List<SNIServerName> getRequestedServerNames() {
        return requestedServerNames;
    }
}
