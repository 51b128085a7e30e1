package com.ibm.jsse2;

final class FeatureFlags {
    // Set by the system property com.ibm.jsse2.fallbackProvider: lets the
    // provider-id table fall back to its named provider.
    static final boolean enabled = Boolean.getBoolean("com.ibm.jsse2.fallbackProvider");

    private FeatureFlags() {
    }
}
