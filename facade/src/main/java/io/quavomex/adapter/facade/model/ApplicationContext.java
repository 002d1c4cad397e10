/*
 * Plain holder of the external logging choice and its parameters; both fields start as null until
 * they are set.
 */
package io.quavomex.adapter.facade.model;

import java.util.Map;

/**
 * Settings of the running application, such as where log entries are sent besides the log.
 */
public class ApplicationContext {

    /**
     * NONE or SLACKWEBHOOK selects where entries go besides the log; a null field leaves the
     * choice unset.
     */
    public enum ExternalLogging {
        NONE, SLACKWEBHOOK;
    }

    private ExternalLogging externalLogging;

    /**
     * Free-form parameters for the chosen target, keyed by name; the setter keeps the given map
     * itself, not a copy.
     */
    private Map<String, String> externalLoggingParams;

    public ExternalLogging getExternalLogging() {
        return externalLogging;
    }

    public void setExternalLogging(ExternalLogging externalLogging) {
        this.externalLogging = externalLogging;
    }

    public Map<String, String> getExternalLoggingParams() {
        return externalLoggingParams;
    }

    public void setExternalLoggingParams(Map<String, String> externalLoggingParams) {
        this.externalLoggingParams = externalLoggingParams;
    }
}
