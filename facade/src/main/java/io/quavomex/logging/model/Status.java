/*
 * Outcome of an operation; CockpitHttpResponse treats only SUCCESS as a success.
 */
package io.quavomex.logging.model;

public enum Status {
    SUCCESS, FAILURE_CANCELLED;
}
