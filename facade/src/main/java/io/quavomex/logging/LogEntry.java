package io.quavomex.logging;

import io.quavomex.logging.model.Severity;
import io.quavomex.logging.model.Status;

import java.util.List;

public class LogEntry implements ILogEntry {

    /**
     * Severity runs from DEBUG to ERROR, and operationStatus is SUCCESS or FAILURE_CANCELLED, or
     * null when it is never set.
     */
    private Severity severity;

    private String currentMethod;

    private Status operationStatus;

    private String operation;

    private String title;

    private String exceptionStacktrace;

    private String message;

    private String messageId;

    /**
     * Children are typed by the interface, so when GsonCockpit reads them, each child goes through
     * the same name lookup as the parent.
     */
    private List<ILogEntry> childEntries;

    @Override
    public Severity getSeverity() {
        return severity;
    }

    public void setSeverity(Severity severity) {
        this.severity = severity;
    }

    @Override
    public String getCurrentMethod() {
        return currentMethod;
    }

    public void setCurrentMethod(String currentMethod) {
        this.currentMethod = currentMethod;
    }

    @Override
    public Status getOperationStatus() {
        return operationStatus;
    }

    public void setOperationStatus(Status operationStatus) {
        this.operationStatus = operationStatus;
    }

    @Override
    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getExceptionStacktrace() {
        return exceptionStacktrace;
    }

    public void setExceptionStacktrace(String exceptionStacktrace) {
        this.exceptionStacktrace = exceptionStacktrace;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String getMessageId() {
        return messageId;
    }

    @Override
    public List<ILogEntry> getChildEntries() {
        return childEntries;
    }
}
