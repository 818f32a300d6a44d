/*
 * Opens the file-mapping configuration for the business bill passed to this form when its
 * configuration label is clicked. registerListener attaches the click handler to the label. click
 * reads the custom parameter l4Number and looks up the mapping records whose personnelbusinessbill
 * equals it. It then opens either that one record's edit page or a filtered list, in a new main
 * tab.
 */
package kd.hr.hpfs.formplugin.ext;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hpfs.business.domain.repository.perchg.ChgMappingRepository;

public class HpfsChgHrbmExtConfigPlugin extends HRDataBaseEdit {
    private static final Log LOG = LogFactory.getLog(HpfsChgHrbmExtConfigPlugin.class);

    /**
     * 文件映射配置的Label
     */
    private static final String CONFIGLABEL = "configlabel";

    @Override
    public void registerListener(EventObject e) {
        Label label = this.getControl(CONFIGLABEL);
        label.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Logs the form's custom parameters on every click, before the control key is checked.
        LOG.info("HpfsChgHrbmExtConfigPlugin customParams:{}", this.getView().getFormShowParameter().getCustomParams());
        if (CONFIGLABEL.equals(key)) {
            //获取附加页面中的业务单据编号
            String l4Number = (String) this.getView().getFormShowParameter().getCustomParam("l4Number");
            QFilter filter = new QFilter("personnelbusinessbill", "=", l4Number);
            // Only id and number are fetched; the id is what opens the edit page.
            DynamicObject[] dynamicObjects = ChgMappingRepository.getInstance().queryOriginalArray("id, number", filter.toArray());
            //有且只有一条数据才跳转到编辑页面，否则都跳转到列表页面（兜底措施）
            if (dynamicObjects != null && dynamicObjects.length == 1) {
                //编辑页面
                BaseShowParameter formShowParameter = new BaseShowParameter();
                // The single match opens in a new main tab as the hpfs_filemapmanager form, loaded
                // by its primary key.
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setFormId("hpfs_filemapmanager");
                formShowParameter.setPkId(dynamicObjects[0].getLong("id"));
                this.getView().showForm(formShowParameter);
            } else {
                // Zero or several matches, or a null result, land here: the hpfs_filemapmanager
                // list is restricted by the same filter, and the bill number is also passed as a
                // custom parameter.
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                listShowParameter.setFormId("bos_list");
                listShowParameter.setBillFormId("hpfs_filemapmanager");
                listShowParameter.setCustomParam("personnelbusinessbill", l4Number);
                ListFilterParameter listFilterParameter = new ListFilterParameter();
                listFilterParameter.setFilter(filter);
                listShowParameter.setListFilterParameter(listFilterParameter);
                this.getView().showForm(listShowParameter);
            }
        }
    }

}
