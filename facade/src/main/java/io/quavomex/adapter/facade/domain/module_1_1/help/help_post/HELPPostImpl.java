/*
 * Class that GsonCockpit deserializes IHELPPost into; it adds no fields beyond BASEObjectImpl.
 */
package io.quavomex.adapter.facade.domain.module_1_1.help.help_post;

import io.quavomex.adapter.facade.domain.module_1_1.system.base.base_object.BASEObjectImpl;

public class HELPPostImpl extends BASEObjectImpl implements IHELPPost {
}
