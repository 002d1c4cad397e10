package io.quavomex.adapter.facade.domain.module_1_1.system.base.base_object;

import io.quavomex.adapter.facade.domain.module_1_1.system.system_objectclass.ISYSTEMObjectClass;

/**
 * A stored domain object: its id in the service and its external key and context.
 */
public interface IBASEObject extends ISYSTEMObjectClass {

    public String getCockpitId();

    /**
     * postForId stores the server's id here; recordCall nulls it while writing a step, then
     * restores it.
     */
    public void setCockpitId(String cockpitId);

    public String getObjexternalkey();

    public String getObjexternalcontextcode();

    public String getObjexternalcontentproviderrecordid();
}
