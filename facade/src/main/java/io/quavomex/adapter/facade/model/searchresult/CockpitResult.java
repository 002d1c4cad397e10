package io.quavomex.adapter.facade.model.searchresult;

import java.util.List;

/**
 * The hits of a search app request.
 */
public class CockpitResult<T> {

    /**
     * Null, not empty, when the answer carries no data field.
     */
    private List<T> data;

    public List<T> getData() {
        return data;
    }
}
