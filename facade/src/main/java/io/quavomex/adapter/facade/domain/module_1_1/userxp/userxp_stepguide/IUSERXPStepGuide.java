/*
 * USERXPStepGuide domain type; GsonCockpit reads it as USERXPStepGuideImpl.
 */
package io.quavomex.adapter.facade.domain.module_1_1.userxp.userxp_stepguide;

import io.quavomex.adapter.facade.domain.module_1_1.system.base.base_object.IBASEObject;

public interface IUSERXPStepGuide extends IBASEObject {
}
