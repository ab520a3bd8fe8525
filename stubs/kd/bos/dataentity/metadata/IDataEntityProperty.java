/* Stand-in for the host platform (kd.bos): one property of a data entity type. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    /** The type that holds this property: the entity itself, or the type of an entry's rows. */
    IDataEntityType getParent();

    LocaleString getDisplayName();
}
