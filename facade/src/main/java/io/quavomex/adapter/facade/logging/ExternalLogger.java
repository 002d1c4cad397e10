package io.quavomex.adapter.facade.logging;

import io.quavomex.adapter.facade.model.ApplicationContext;
import io.quavomex.logging.ILogEntry;

/**
 * Sends a log entry to the external logging the application context configures.
 */
public interface ExternalLogger {

    /**
     * applicationContext carries the ExternalLogging kind and its parameter map.
     */
    public void executeExternalLogging(ILogEntry log, ApplicationContext applicationContext);
}
