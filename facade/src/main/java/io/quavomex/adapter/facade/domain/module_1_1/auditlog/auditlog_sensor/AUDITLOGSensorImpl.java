/*
 * Implementation that GsonCockpit picks for IAUDITLOGSensor; it adds nothing to BASEObjectImpl's
 * id and external fields.
 */
package io.quavomex.adapter.facade.domain.module_1_1.auditlog.auditlog_sensor;

import io.quavomex.adapter.facade.domain.module_1_1.system.base.base_object.BASEObjectImpl;

public class AUDITLOGSensorImpl extends BASEObjectImpl implements IAUDITLOGSensor {
}
