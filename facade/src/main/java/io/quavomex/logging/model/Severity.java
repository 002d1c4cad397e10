/*
 * Log levels declared from least to most severe, DEBUG up to ERROR.
 */
package io.quavomex.logging.model;

public enum Severity {
    DEBUG, INFO, WARN, ERROR;
}
