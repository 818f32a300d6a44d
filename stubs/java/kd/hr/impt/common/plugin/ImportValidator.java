// Stand-in of the HR import's row validator: the error text of a refused row, or null.
package kd.hr.impt.common.plugin;

import kd.bos.dataentity.entity.DynamicObject;

public interface ImportValidator {

    String validate(DynamicObject row);
}
