package io.quavomex.adapter.facade.model.apps.organizationapp;

/**
 * Assignment of the organization app; it is no domain object and is posted to the organization
 * assignment endpoint.
 */
public class BusinessUnitAssignment {
}
