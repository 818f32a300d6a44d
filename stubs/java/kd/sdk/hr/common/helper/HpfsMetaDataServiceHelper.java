// Stand-in of the HR SDK's metadata helper: an entity and the parents named by "parent" in its metadata.
package kd.sdk.hr.common.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import host.Metadata;

public class HpfsMetaDataServiceHelper {

    public static Set<String> getAllParentAndSelfEntityName(String entityName, Set<String> names) {
        Set<String> result = names == null ? new LinkedHashSet<>() : names;
        for (String name = entityName; name != null && result.add(name); ) {
            name = Metadata.exists(name) ? Metadata.raw(name).getString("parent") : null;
        }
        return result;
    }
}
