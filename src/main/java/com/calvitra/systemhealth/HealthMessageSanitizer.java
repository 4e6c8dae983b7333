/*
 * Reduces a failure to one of a few fixed messages for the health report, so no host name,
 * address, credential or stack detail of an upstream error reaches the page.
 */
package com.calvitra.systemhealth;

import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.http.HttpTimeoutException;
import java.nio.file.NoSuchFileException;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

final class HealthMessageSanitizer {

    private HealthMessageSanitizer() {
    }

    static String sanitize(Throwable failure) {
        for (Throwable t = failure; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof TimeoutException || t instanceof HttpTimeoutException
                    || t instanceof InterruptedIOException) {
                return SystemHealthService.MESSAGE_TIMEOUT;
            }
            if (t instanceof FileNotFoundException || t instanceof NoSuchFileException) {
                return SystemHealthService.MESSAGE_NOT_FOUND;
            }
            String message = t.getMessage() == null ? "" : t.getMessage().toLowerCase(Locale.ROOT);
            if (message.contains("timed out") || message.contains("timeout")) {
                return SystemHealthService.MESSAGE_TIMEOUT;
            }
            if (message.contains("404") || message.contains("not found")) {
                return SystemHealthService.MESSAGE_NOT_FOUND;
            }
        }
        return SystemHealthService.MESSAGE_UNKNOWN_ERROR;
    }
}
