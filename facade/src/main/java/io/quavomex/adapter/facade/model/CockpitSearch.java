package io.quavomex.adapter.facade.model;

/**
 * Body of a search app request.
 */
public class CockpitSearch {
}
