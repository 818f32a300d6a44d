// Stand-in of the HR import's event after the imported rows are saved.
package kd.hr.impt.common.plugin;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterCallOperationEventArgs {

    private final DynamicObject[] dynamicObjects;

    public AfterCallOperationEventArgs(DynamicObject[] dynamicObjects) {
        this.dynamicObjects = dynamicObjects;
    }

    public Object getDynamicObjects() {
        return dynamicObjects;
    }
}
