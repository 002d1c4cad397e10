package io.quavomex.communication.facade;

import io.quavomex.communication.facade.result.IMapResult;
import io.quavomex.logging.model.Status;

/**
 * Outcome of one HTTP call: status code and text, the parsed result and the raw response body.
 * Only a response whose status is SUCCESS counts as a success.
 */
public class CockpitHttpResponse<T> {

    /**
     * Stays 0 until a status code is set, for example when a call fails before any answer.
     */
    private int statusCode;

    private String statusText;

    private String response;

    private T result;

    private Status responseStatus;

    /**
     * Status stays null, so isSuccess() is false until a status is set.
     */
    public CockpitHttpResponse() {
    }

    public CockpitHttpResponse(Status responseStatus) {
        this.responseStatus = responseStatus;
    }

    public CockpitHttpResponse(Status responseStatus, T result) {
        this.responseStatus = responseStatus;
        this.result = result;
    }

    /**
     * Only status 200 counts as SUCCESS; every other code is FAILURE_CANCELLED. The map result
     * already holds the call's timing and status code.
     */
    public CockpitHttpResponse(int statusCode, String statusText, String response, IMapResult<Object> mapResult) {
        // Result stays null; the body text passed in is kept as the response.
        this.statusCode = statusCode;
        this.statusText = statusText;
        this.response = response;
        this.responseStatus = statusCode == 200 ? Status.SUCCESS : Status.FAILURE_CANCELLED;
    }

    public boolean isSuccess() {
        return responseStatus == Status.SUCCESS;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public T getResult() {
        return result;
    }

    /**
     * Result and status are set together, so a new result never keeps an older status.
     */
    public void setResult(T result, Status responseStatus) {
        this.result = result;
        this.responseStatus = responseStatus;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public Status getResponseStatus() {
        return responseStatus;
    }

    /**
     * Changes only the status; a result from an earlier setResult stays.
     */
    public void setResponseStatus(Status responseStatus) {
        this.responseStatus = responseStatus;
    }
}
