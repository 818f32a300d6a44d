// Stand-in of the platform's metadata service.
package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entityId) {
        return EntityMetadataCache.getDataEntityType(entityId);
    }
}
