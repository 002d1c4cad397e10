package io.quavomex.communication.facade.data;

import io.quavomex.logging.ILogEntry;

/**
 * The JSON envelope the Cockpit REST service answers with: the result, a success flag and, on
 * errors, the log entry with the details.
 */
public class CockpitRestResponse<T> {

    private T result;

    /**
     * False unless the JSON says true or the one-argument constructor is used.
     */
    private boolean success;

    /**
     * Filled on error answers; execute() logs its child entries.
     */
    private ILogEntry details;

    public CockpitRestResponse() {
    }

    public CockpitRestResponse(T result) {
        this.result = result;
        this.success = true;
    }

    public T getResult() {
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public ILogEntry getDetails() {
        return details;
    }
}
