/* Stand-in for the host platform (kd.bos): a property holding a flexible set of dimension values. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FlexProp extends DynamicProperty {

    public FlexProp(String name) {
        super(name);
    }
}
