// Stand-in of the platform's metadata root.
package kd.bos.dataentity.metadata;

public interface IMetadata {

    String getName();
}
