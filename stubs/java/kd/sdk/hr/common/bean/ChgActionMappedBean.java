// Stand-in of the HR SDK's result of a change action's mapping query: success, message, mapping file.
package kd.sdk.hr.common.bean;

import kd.bos.dataentity.entity.DynamicObject;

public class ChgActionMappedBean {

    private final boolean success;
    private final String errMsg;
    private final DynamicObject mappedDy;

    public ChgActionMappedBean(boolean success, String errMsg, DynamicObject mappedDy) {
        this.success = success;
        this.errMsg = errMsg;
        this.mappedDy = mappedDy;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public DynamicObject getMappedDy() {
        return mappedDy;
    }

    @Override
    public String toString() {
        return "ChgActionMappedBean{success=" + success + ", errMsg=" + errMsg + ", mappedDy="
            + (mappedDy == null ? null : mappedDy.getPkValue()) + "}";
    }
}
