// Stand-in of the platform's base bill plug-in.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {

    public void afterImportData(ImportDataEventArgs args) {
    }
}
