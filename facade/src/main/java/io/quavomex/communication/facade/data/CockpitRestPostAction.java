/*
 * Enum with three constants; declaration order fixes their ordinal() and values() order.
 */
package io.quavomex.communication.facade.data;

public enum CockpitRestPostAction {
    RELOAD, FORWARD, DOWNLOAD;
}
