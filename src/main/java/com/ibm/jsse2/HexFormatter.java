package com.ibm.jsse2;

import java.util.HexFormat;
import java.util.stream.Collectors;

final class HexFormatter {
    private HexFormatter() {
    }

    static String toHexString(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    // True when the text is made of hex digits; upper-case digits count only when ignoreCase.
    static boolean matches(String text, boolean ignoreCase) {
        String digits = ignoreCase ? text.toLowerCase() : text;
        return digits.chars().allMatch(c -> Character.digit(c, 16) >= 0 && !Character.isUpperCase(c));
    }

    // Puts the indent before every line of the text.
    static String format(String text, String indent) {
        return text.lines().map(line -> indent + line).collect(Collectors.joining("\n"));
    }
}
