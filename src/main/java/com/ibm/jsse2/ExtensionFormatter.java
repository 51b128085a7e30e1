/*
 * Renders the bytes of an extension as text; each SSLExtension constant carries one.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;

interface ExtensionFormatter {
    String toString(ByteBuffer buffer);
}
