package io.quavomex.adapter.facade.logging;

import io.quavomex.adapter.facade.model.ApplicationContext;
import io.quavomex.logging.ILogEntry;

/**
 * Formats the message of a log entry for output.
 */
public interface LogFormatter {

    /**
     * Returns the text to output for message, given its entry parent.
     */
    public String formatLogMessage(ILogEntry parent, ApplicationContext applicationContext, String message);
}
