/*
 * DTXLink domain type; GsonCockpit resolves it to DTXLinkImpl in the same package.
 */
package io.quavomex.adapter.facade.domain.module_1_1.dataexchange.dtx_link;

import io.quavomex.adapter.facade.domain.module_1_1.system.base.base_object.IBASEObject;

public interface IDTXLink extends IBASEObject {
}
