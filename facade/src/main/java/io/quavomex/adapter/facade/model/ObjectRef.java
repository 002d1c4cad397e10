/*
 * Plain holder whose fields start as null. cockpitId has no setter here, while the context key,
 * the context identifier and the action are set through setters.
 */
package io.quavomex.adapter.facade.model;

/**
 * Reference to a stored object, either by the service's id or by context key and identifier.
 */
public class ObjectRef {

    private String cockpitId;

    /**
     * ObjectRefAction defines only SETBYCONTEXT, so this field holds either that value or null.
     */
    private ObjectRefAction perform;

    private String contextKey;

    private String contextIdentifier;

    public String getCockpitId() {
        return cockpitId;
    }

    public ObjectRefAction getPerform() {
        return perform;
    }

    public void setPerform(ObjectRefAction perform) {
        this.perform = perform;
    }

    public String getContextKey() {
        return contextKey;
    }

    public void setContextKey(String contextKey) {
        this.contextKey = contextKey;
    }

    public String getContextIdentifier() {
        return contextIdentifier;
    }

    public void setContextIdentifier(String contextIdentifier) {
        this.contextIdentifier = contextIdentifier;
    }
}
