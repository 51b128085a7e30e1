/*
 * The static fields are read once, when the class loads, so later changes to the property have no
 * effect. Callers test isOn(category) before building a message; the level methods themselves
 * check only the logger's level.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Debug log of the library, written to the java.util.logging logger
 * "com.ibm.jsse2". The system property com.ibm.jsse2.debug switches it on:
 * "all", or a list of the categories to log.
 */
final class SSLLogger {
    private static final String debug = System.getProperty("com.ibm.jsse2.debug");
    private static final Logger logger = Logger.getLogger("com.ibm.jsse2");

    static final boolean isOn = debug != null;

    private SSLLogger() {
    }

    static boolean isOn(String category) {
        // A substring test: with debug set to handshake,record, isOn("record") is true, and "all"
        // anywhere in the value turns on every category.
        return isOn && (debug.contains("all") || debug.contains(category));
    }

    static void fine(String message, Object... parameters) {
        log(Level.FINE, message, parameters);
    }

    static void finest(String message, Object... parameters) {
        log(Level.FINEST, message, parameters);
    }

    static void warning(String message, Object... parameters) {
        log(Level.WARNING, message, parameters);
    }

    private static void log(Level level, String message, Object... parameters) {
        if (!logger.isLoggable(level)) {
            return;
        }
        StringBuilder text = new StringBuilder(message);
        for (Object parameter : parameters) {
            text.append('\n');
            // Reading drains the stream, so it is empty afterwards; a ByteBuffer is read through a
            // duplicate and keeps its position.
            if (parameter instanceof ByteArrayInputStream) {
                text.append(HexFormatter.toHexString(((ByteArrayInputStream) parameter).readAllBytes()));
            } else if (parameter instanceof ByteBuffer) {
                ByteBuffer buffer = ((ByteBuffer) parameter).duplicate();
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                text.append(HexFormatter.toHexString(bytes));
            } else {
                // Other values go through String.valueOf, so null prints as null.
                text.append(parameter);
            }
        }
        logger.log(level, text.toString());
    }
}
