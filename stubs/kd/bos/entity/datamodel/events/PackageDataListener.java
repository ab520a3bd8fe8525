/* Stand-in for the host platform (kd.bos): may change the text a list cell shows. */
package kd.bos.entity.datamodel.events;

public interface PackageDataListener {

    void packageData(PackageDataEvent event);
}
