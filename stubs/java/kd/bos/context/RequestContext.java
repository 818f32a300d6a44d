// Stand-in of the platform's request context: the user and org come from the host's settings
// "user" and "org".
package kd.bos.context;

import host.Host;

public class RequestContext {

    /**
     * A new object on each call, reading host settings with fixed defaults, not the platform's
     * current request context.
     */
    public static RequestContext get() {
        return new RequestContext();
    }

    public long getCurrUserId() {
        return Long.parseLong(setting("user", "1"));
    }

    public String getUserId() {
        return setting("user", "1");
    }

    public long getOrgId() {
        return Long.parseLong(setting("org", "100000"));
    }

    private static String setting(String key, String otherwise) {
        String value = Host.running() == null ? null : Host.running().setting(key);
        return value == null ? otherwise : value;
    }

    public String getAccountId() {
        return setting("account", "0");
    }

    public String getClient() {
        return setting("client", "web");
    }

    public String getLoginIP() {
        return setting("ip", "");
    }

    public kd.bos.lang.Lang getLang() {
        return kd.bos.lang.Lang.get();
    }
}
