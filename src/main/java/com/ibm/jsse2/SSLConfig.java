/*
 * Per-context settings: the hello protocol, the disabled extensions, and the server names a client
 * asks for and a server accepts. By default nothing is disabled and both name lists are empty.
 */
package com.ibm.jsse2;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SNIMatcher;
import javax.net.ssl.SNIServerName;

final class SSLConfig {
    /**
     * One shared instance, so a change to it reaches every user of defaultConfig.
     */
    static final SSLConfig defaultConfig = new SSLConfig();

    // The protocol of the first hello; SSL20Hello sends it in SSLv2 format.
    ProtocolVersion protocol = ProtocolVersion.TLS12;
    final Set<SSLExtension> disabledExtensions = EnumSet.noneOf(SSLExtension.class);
    Collection<SNIMatcher> sniMatchers = Collections.emptyList();
    List<SNIServerName> requestedServerNames = Collections.emptyList();

    ProtocolVersion getProtocol() {
        return protocol;
    }

    boolean isAvailable(SSLExtension extension) {
        return !disabledExtensions.contains(extension);
    }
}
