/*
 * HELPPost domain type that declares nothing beyond the IBASEObject accessors.
 */
package io.quavomex.adapter.facade.domain.module_1_1.help.help_post;

import io.quavomex.adapter.facade.domain.module_1_1.system.base.base_object.IBASEObject;

public interface IHELPPost extends IBASEObject {
}
