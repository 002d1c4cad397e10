/*
 * Dashboard domain type with only the IBASEObject accessors; JSON reads it as
 * DASHBOARDDashboardImpl.
 */
package io.quavomex.adapter.facade.domain.module_1_1.dashboard.dashboard_dashboard;

import io.quavomex.adapter.facade.domain.module_1_1.system.base.base_object.IBASEObject;

public interface IDASHBOARDDashboard extends IBASEObject {
}
