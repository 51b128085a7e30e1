package com.ibm.jsse2;

import java.io.IOException;

// Writes out what a record holds.
interface RecordWriter {
    void flush() throws IOException;
}
