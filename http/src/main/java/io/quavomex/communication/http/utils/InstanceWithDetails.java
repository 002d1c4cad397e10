package io.quavomex.communication.http.utils;

import io.quavomex.adapter.facade.domain.module_1_1.system.base.base_object.IBASEObject;

/**
 * An instance a package references, with the details text its help page shows.
 */
public class InstanceWithDetails {

    /**
     * Both fields are set only by the constructor and are not checked for null. HelpGenerator
     * calls getInstance() on every entry.
     */
    private final IBASEObject instance;

    private final String details;

    public InstanceWithDetails(IBASEObject instance, String details) {
        this.instance = instance;
        this.details = details;
    }

    public IBASEObject getInstance() {
        return instance;
    }

    public String getDetails() {
        return details;
    }
}
