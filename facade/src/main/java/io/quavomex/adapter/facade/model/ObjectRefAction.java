/*
 * Actions an ObjectRef can request; SETBYCONTEXT is the only value.
 */
package io.quavomex.adapter.facade.model;

public enum ObjectRefAction {
    SETBYCONTEXT;
}
