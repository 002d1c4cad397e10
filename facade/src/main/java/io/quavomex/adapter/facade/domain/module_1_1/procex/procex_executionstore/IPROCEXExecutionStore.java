/*
 * PROCEXExecutionStore domain type; JSON reads it as PROCEXExecutionStoreImpl from the same
 * package.
 */
package io.quavomex.adapter.facade.domain.module_1_1.procex.procex_executionstore;

import io.quavomex.adapter.facade.domain.module_1_1.system.base.base_object.IBASEObject;

public interface IPROCEXExecutionStore extends IBASEObject {
}
