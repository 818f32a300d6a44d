// Stand-in of the platform's local cache, kept in the host's memory; a removal is printed.
package kd.bos.form.plugin.utils;

import host.Host;
import host.Journal;

public class LocalCacheUtils {

    public static void remove(String key) {
        Host.running().memory("localcache").remove(key);
        Journal.add("local cache removed " + key);
    }
}
