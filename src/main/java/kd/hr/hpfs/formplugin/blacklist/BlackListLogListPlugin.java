/*
 * For log rows whose operation equals the UPDATE value, replaces the display text of the viewlog
 * column with that same value before the base class packs the data; other rows and columns keep
 * their default formatting.
 */
package kd.hr.hpfs.formplugin.blacklist;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.hr.hpfs.common.enums.BlackListLogEnum;

public class BlackListLogListPlugin extends AbstractListPlugin {
    @Override
    public void packageData(PackageDataEvent e) {
        if (BlackListLogEnum.UPDATE.getValue().equals(e.getRowData().getString("operation"))) {
            if (e.getSource() instanceof ColumnDesc) {
                ColumnDesc columnDesc = (ColumnDesc) e.getSource();
                if ("viewlog".equals(columnDesc.getKey()))  {
                    e.setFormatValue(BlackListLogEnum.UPDATE.getValue());
                }
            }
        }
        super.packageData(e);
    }
}
