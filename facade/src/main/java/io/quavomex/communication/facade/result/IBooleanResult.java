package io.quavomex.communication.facade.result;

/**
 * Base object for server results that only tell whether the requested action was successful.
 */
public interface IBooleanResult {

    /**
     * Primitive, so there is no unknown state besides false.
     */
    public boolean isResult();

    public void setResult(boolean result);
}
