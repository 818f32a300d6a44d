// Stand-in of the platform's service factory: the operation log service prints each entry.
package kd.bos.service;

import host.Journal;
import kd.bos.log.api.ILogService;

public class ServiceFactory {

    public static <T> T getService(Class<T> type) {
        if (type == ILogService.class) {
            return type.cast((ILogService) logInfo -> Journal.add("log: " + logInfo));
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }
}
