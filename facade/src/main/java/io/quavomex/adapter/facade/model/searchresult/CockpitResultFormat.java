package io.quavomex.adapter.facade.model.searchresult;

/**
 * Format of search app results; its name is sent as the "format" parameter.
 */
public enum CockpitResultFormat {
    /**
     * Sent via toString(), so renaming the constant changes the request parameter.
     */
    DEFAULT;
}
