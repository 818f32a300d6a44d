// Stand-in of the platform's listener of list cell formatting.
package kd.bos.entity.datamodel.events;

public interface PackageDataListener {

    void packageData(PackageDataEvent e);
}
