// Stand-in of the platform's parameter reader, over the host: account books by org come from the
// settings "acctbook.<orgId>", account-book use by app from "acctbookenable.<appId>", and the
// saved system parameters from the host's memory "parameters".
package kd.bos.param;

import host.Host;
import kd.bos.entity.param.ParamPublishObject;

public class ParameterReader {

    public static Object queryAcctBookId(String cloudId, String appId, String viewType, long orgId) {
        String book = Host.running().setting("acctbook." + orgId);
        return book == null ? null : Long.valueOf(book);
    }

    public static ParamPublishObject getParameterObject(String cloudId, String appId) {
        return new ParamPublishObject("true".equals(Host.running().setting("acctbookenable." + appId)));
    }

    /** The saved parameter values (JSON), or null; an app without account books reads book 0. */
    public static String loadSystemParameter(String cloudId, String appId, String viewType, long orgId, long acctBookId) {
        long book = getParameterObject(cloudId, appId).isActBookEnable() ? acctBookId : 0L;
        return (String) Host.running().memory("parameters").get(key(cloudId, appId, viewType, orgId, book));
    }

    static String key(String cloudId, String appId, String viewType, long orgId, long acctBookId) {
        return cloudId + "/" + appId + "/" + viewType + "/" + orgId + "/" + acctBookId;
    }
}
