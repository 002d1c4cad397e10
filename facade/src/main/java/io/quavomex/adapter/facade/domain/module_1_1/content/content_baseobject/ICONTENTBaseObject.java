package io.quavomex.adapter.facade.domain.module_1_1.content.content_baseobject;

import io.quavomex.adapter.facade.domain.module_1_1.system.system_objectclass.ISYSTEMObjectClass;

/**
 * A content object; it is no IBASEObject, and a recorded call for it is a content upload.
 */
public interface ICONTENTBaseObject extends ISYSTEMObjectClass {
}
