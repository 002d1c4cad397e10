/*
 * Class that GsonCockpit reads for IDASHBOARDDashboard; all of its state comes from
 * BASEObjectImpl.
 */
package io.quavomex.adapter.facade.domain.module_1_1.dashboard.dashboard_dashboard;

import io.quavomex.adapter.facade.domain.module_1_1.system.base.base_object.BASEObjectImpl;

public class DASHBOARDDashboardImpl extends BASEObjectImpl implements IDASHBOARDDashboard {
}
