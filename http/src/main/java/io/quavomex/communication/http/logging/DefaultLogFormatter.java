/*
 * Formats log messages by returning the given message unchanged; the parent entry and the
 * application context are ignored.
 */
package io.quavomex.communication.http.logging;

import io.quavomex.adapter.facade.logging.LogFormatter;
import io.quavomex.adapter.facade.model.ApplicationContext;
import io.quavomex.logging.ILogEntry;

public class DefaultLogFormatter implements LogFormatter {

    @Override
    public String formatLogMessage(ILogEntry parent, ApplicationContext applicationContext, String message) {
        // use default, return message
        return message;
    }

}
