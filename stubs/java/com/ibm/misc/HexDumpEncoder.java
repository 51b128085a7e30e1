/*
 * Stand-in for the provider maker's hex dump encoder: sixteen bytes a line,
 * each line the offset, the bytes in hex and their printable characters.
 */
package com.ibm.misc;

public final class HexDumpEncoder {
    public String encodeBuffer(byte[] bytes) {
        StringBuilder dump = new StringBuilder();
        for (int line = 0; line < bytes.length; line += 16) {
            StringBuilder text = new StringBuilder();
            dump.append(String.format("%04X: ", line));
            for (int i = line; i < line + 16; i++) {
                if (i < bytes.length) {
                    dump.append(String.format("%02X ", bytes[i] & 0xFF));
                    char c = (char) (bytes[i] & 0xFF);
                    text.append(c >= 0x20 && c < 0x7F ? c : '.');
                } else {
                    dump.append("   ");
                }
            }
            dump.append(' ').append(text).append('\n');
        }
        return dump.toString();
    }
}
