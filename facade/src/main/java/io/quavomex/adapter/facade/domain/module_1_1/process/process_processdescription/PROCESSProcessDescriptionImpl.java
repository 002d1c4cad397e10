/*
 * Process description that adds a process id to BASEObjectImpl's fields; ClassUtils maps its
 * package to the service address "module_1_1-process-process_processdescription".
 */
package io.quavomex.adapter.facade.domain.module_1_1.process.process_processdescription;

import io.quavomex.adapter.facade.domain.module_1_1.system.base.base_object.BASEObjectImpl;

public class PROCESSProcessDescriptionImpl extends BASEObjectImpl implements IPROCESSProcessDescription {

    private String processid;

    @Override
    public String getProcessid() {
        return processid;
    }

    public void setProcessid(String processid) {
        this.processid = processid;
    }
}
