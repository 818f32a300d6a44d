// Stand-in of the platform's operation log entry.
package kd.bos.log.api;

import java.util.Date;

public class OpLogAppInfo {

    private Long userID;
    private String bizAppID;
    private String bizObjID;
    private Long orgID;
    private Date opTime;
    private String clientType;
    private String clientIP;
    private String opName;
    private String opDescription;

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public void setOrgID(Long orgID) {
        this.orgID = orgID;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }

    @Override
    public String toString() {
        return opName + " " + bizObjID + " app " + bizAppID + " org " + orgID + " user " + userID + " client "
            + clientType + " " + clientIP + ": " + opDescription;
    }
}
