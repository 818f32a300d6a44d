// Stand-in of the platform's designer metadata of an entity.
package kd.bos.metadata.entity;

public class EntityMetadata {
}
