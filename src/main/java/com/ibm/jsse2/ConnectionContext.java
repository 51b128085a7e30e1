package com.ibm.jsse2;

import java.io.IOException;

import javax.net.ssl.SSLException;

/**
 * A connection: its output record and the fatal alerts sent through it.
 */
abstract class ConnectionContext {
    // Set by the output record built for this connection.
    OutputRecord outputRecord;

    SSLException fatal(byte alert, String reason) {
        return fatal(alert, reason, null);
    }

    SSLException fatal(byte alert, Throwable cause) {
        return fatal(alert, cause.getMessage(), cause);
    }

    // Sends the fatal alert, closes the record, and returns the exception to throw.
    SSLException fatal(byte alert, String reason, Throwable cause) {
        SSLException failure = new SSLException(reason, cause);
        if (outputRecord != null) {
            try {
                outputRecord.sendAlert(Alert.LEVEL_FATAL, alert);
            } catch (IOException e) {
                failure.addSuppressed(e);
            }
            outputRecord.close();
        }
        return failure;
    }
}
