package io.quavomex.adapter.facade.domain.module_1_1.system.system_objectclass;

/**
 * Root of all domain classes; the package of an implementing class gives its service address.
 */
public interface ISYSTEMObjectClass {
}
