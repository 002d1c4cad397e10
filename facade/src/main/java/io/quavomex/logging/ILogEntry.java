package io.quavomex.logging;

import io.quavomex.logging.model.Severity;
import io.quavomex.logging.model.Status;

import java.util.List;

/**
 * One log entry: what happened where, and the entries that belong to it.
 */
public interface ILogEntry {

    public Severity getSeverity();

    public String getCurrentMethod();

    public Status getOperationStatus();

    public String getOperation();

    public String getTitle();

    public String getExceptionStacktrace();

    public String getMessage();

    public String getMessageId();

    /**
     * execute() logs the message and message id of each child of an error answer's details.
     */
    public List<ILogEntry> getChildEntries();
}
