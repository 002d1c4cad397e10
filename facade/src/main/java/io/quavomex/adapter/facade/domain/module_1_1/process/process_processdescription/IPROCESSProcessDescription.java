/*
 * Process description type: an IBASEObject plus a process id, read from JSON as
 * PROCESSProcessDescriptionImpl.
 */
package io.quavomex.adapter.facade.domain.module_1_1.process.process_processdescription;

import io.quavomex.adapter.facade.domain.module_1_1.system.base.base_object.IBASEObject;

public interface IPROCESSProcessDescription extends IBASEObject {

    public String getProcessid();
}
