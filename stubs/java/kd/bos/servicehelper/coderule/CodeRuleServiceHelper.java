// Stand-in of the platform's code rule: a five-digit sequence per entity, kept in the host's memory.
package kd.bos.servicehelper.coderule;

import java.util.Map;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    public static String getNumber(String entityId, DynamicObject data, String orgId) {
        Map<String, Object> sequences = Host.running().memory("coderule");
        int next = (Integer) sequences.getOrDefault(entityId, 0) + 1;
        // The data and org are ignored here, unlike the platform's configured code rules.
        sequences.put(entityId, next);
        return String.format("%05d", next);
    }
}
