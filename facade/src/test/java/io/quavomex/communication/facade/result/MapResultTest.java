/*
 * Checks that a MapResult needs no setup: lookups on a new instance return null, and entries and
 * results appear after the first add, with results kept in insertion order.
 */
package io.quavomex.communication.facade.result;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class MapResultTest {

    @Test
    void createsEntriesAndResultsOnFirstUse() {
        MapResult<String> result = new MapResult<String>();
        assertNull(result.getResultEntry("code"));

        result.addResultEntry("code", "200");
        result.addResults("first");
        result.addResults("second");

        assertEquals("200", result.getResultEntry("code"));
        // A key that was never added returns null and does not throw.
        assertNull(result.getResultEntry("missing"));
        assertEquals(List.of("first", "second"), result.getResults());
    }
}
