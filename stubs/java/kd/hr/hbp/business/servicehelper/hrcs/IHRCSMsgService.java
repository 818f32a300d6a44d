// Stand-in of the message center's service (app hrcs): stores actions and action types.
package kd.hr.hbp.business.servicehelper.hrcs;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class IHRCSMsgService {

    public Long saveActionDy(DynamicObject action) {
        return (Long) Store.save(action);
    }

    public Long saveActionTypeDy(DynamicObject actionType) {
        return (Long) Store.save(actionType);
    }
}
