/*
 * Concrete class for IDTXLink, holding only the id and external fields it inherits from
 * BASEObjectImpl.
 */
package io.quavomex.adapter.facade.domain.module_1_1.dataexchange.dtx_link;

import io.quavomex.adapter.facade.domain.module_1_1.system.base.base_object.BASEObjectImpl;

public class DTXLinkImpl extends BASEObjectImpl implements IDTXLink {
}
