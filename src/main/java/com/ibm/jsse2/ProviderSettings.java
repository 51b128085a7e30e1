package com.ibm.jsse2;

/**
 * The one provider that every lookup uses when the system property
 * com.ibm.jsse2.provider names it; unset, the JDK's provider list is searched.
 */
final class ProviderSettings {
    private ProviderSettings() {
    }

    static boolean isConfigured() {
        String provider = getProvider();
        return provider != null && !provider.isEmpty();
    }

    static String getProvider() {
        return System.getProperty("com.ibm.jsse2.provider");
    }
}
