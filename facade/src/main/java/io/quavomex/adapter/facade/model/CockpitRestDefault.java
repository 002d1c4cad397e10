package io.quavomex.adapter.facade.model;

import java.util.LinkedHashMap;

/**
 * One hit of the search app, keeping all of its fields by name.
 */
public class CockpitRestDefault extends LinkedHashMap<String, Object> {

    /**
     * Needed since LinkedHashMap is Serializable; the map keeps fields in reading order.
     */
    private static final long serialVersionUID = 1L;
}
