/* Stand-in for the host platform (kd.bos): the type of a data entity, with its named properties. */
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();
}
