// Stand-in of the HR import's event before the imported rows are saved.
package kd.hr.impt.common.plugin;

import kd.bos.dataentity.entity.DynamicObject;

public class BeforeCallOperationEventArgs {

    private final DynamicObject[] dynamicObjects;

    public BeforeCallOperationEventArgs(DynamicObject[] dynamicObjects) {
        this.dynamicObjects = dynamicObjects;
    }

    public Object getDynamicObjects() {
        return dynamicObjects;
    }
}
