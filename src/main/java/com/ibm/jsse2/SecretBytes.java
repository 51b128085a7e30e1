package com.ibm.jsse2;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.net.ssl.SSLProtocolException;

final class SecretBytes {

    private static final int MAX_LENGTH = 32;

    private final byte[] bytes;

    /**
     * Constructor with optional fill.
     * 
     * @param fill : true, we fill bytes with random bytes, else leave empty
     * @param random : the SecureRandom to use for generating the bytes
     */
    SecretBytes(boolean fill, SecureRandom random) {
        if (!fill || null == random) {
            bytes = new byte[0];
        } else
            bytes = new RandomBytes(random).bytes;
    }

    /**
     * Copy constructor. Copies contents of input parameter.
     * 
     * @param toCopy : bytes to be copied
     */
    SecretBytes(byte[] toCopy) {
        bytes = toCopy.clone();
    }

    /**
     * Returns the length of the bytes
     * 
     * @return bytes length
     */
    int length() {
        return bytes.length;
    }

    /**
     * Returns the bytes.
     * 
     * @return copy of bytes
     */
    byte[] getBytes() {
        return bytes.clone();
    }

    /**
     * Returns String representation.
     * 
     * @return bytes in hex format, or an empty string if there are no bytes
     */
    @Override
    public String toString() {
        if (bytes.length == 0)
            return "";
        return HexFormatter.toHexString(bytes);
    }

    /**
     * Returns hash code.
     * 
     * @return hash of bytes
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    /**
     * Test for equality.
     * 
     * @param o : object to compare with
     * @return true if objects are equal
     */
    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (o instanceof SecretBytes) {
            SecretBytes s = (SecretBytes) o;
            return Arrays.equals(bytes, s.bytes);
        }
        return false;
    }

    /**
     * Checks that the bytes do not exceed MAX_LENGTH, throws error if they do.
     * 
     * @param length : not used
     * @throws SSLProtocolException if there are too many bytes
     */
    void checkLength(int length) throws SSLProtocolException {

        if (bytes.length > MAX_LENGTH)
            throw new SSLProtocolException(messages[0] + bytes.length + messages[1]);

    }

    private static final String[] messages;

    static {
        String[] values = new String[2];
        String[] target = values;
        int index = 0;
        String encoded = "";
        int step = -1;
        outer: while (true) {
            int current = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int remaining = length;
            char[] buffer = chars;
            int mode;
            if (length == 1) {
                mode = 0;
            } else {
                mode = 1;
            }
            while (true) {
                if (mode == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 107;
                                break;
                            case 1:
                                key = 127;
                                break;
                            case 2:
                                key = 92;
                                break;
                            case 3:
                                key = 12;
                                break;
                            default:
                                key = 113;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        if (remaining != 0) {
                            break;
                        }
                        work = buffer;
                        at = remaining;
                    }
                    mode = 1;
                    continue;
                }
                if (remaining <= pos) {
                    String decoded = new String(buffer).intern();
                    switch (current) {
                        case 0:
                            target[index] = decoded;
                            break outer;
                        default:
                            target[index] = decoded;
                            target = values;
                            index = 1;
                            encoded = "";
                            step = 0;
                            continue outer;
                    }
                }
                mode = 0;
            }
        }
        messages = values;
    }

}
