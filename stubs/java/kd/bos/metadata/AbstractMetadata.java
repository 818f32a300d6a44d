// Stand-in of the platform's design metadata root.
package kd.bos.metadata;

public abstract class AbstractMetadata {
}
