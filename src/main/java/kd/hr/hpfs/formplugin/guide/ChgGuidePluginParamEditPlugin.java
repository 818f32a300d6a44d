/*
 * Edits plugin parameters in an entry grid. On create, it adds one "entryentity" row for each map
 * in the "params" custom parameter, copying paramnumber, paramname and paramvalue. On "btnok" it
 * reads every row back into maps with those same three keys, returns them together with the
 * caller's "pluginNumber", and closes. PARAM_FIELDS keeps both directions on the same keys.
 */
package kd.hr.hpfs.formplugin.guide;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @Description 插件参数配置编辑插件
 */
public class ChgGuidePluginParamEditPlugin extends HRDataBaseEdit {

    static final String[] PARAM_FIELDS = new String[]{"paramnumber", "paramname", "paramvalue"};

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 显示调用方传入的插件参数
        List<Map<String, String>> params = this.getView().getFormShowParameter().getCustomParam("params");
        // With no params the grid stays empty, and confirming then returns an empty "value" list.
        if (params == null) {
            return;
        }
        DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
        params.forEach(param -> {
            // Rows are appended in list order, one row per parameter map, so the grid order
            // matches the caller's order.
            DynamicObject row = entry.addNew();
            for (String field : PARAM_FIELDS) {
                row.set(field, param.get(field));
            }
        });
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (!HRStringUtils.equals(args.getOperateKey(), "btnok")) {
            return;
        }
        // 确认后按插件编码返回参数值
        List<Map<String, String>> value = new ArrayList<>();
        this.getModel().getEntryEntity("entryentity").forEach(row -> {
            Map<String, String> param = new HashMap<>(4);
            for (String field : PARAM_FIELDS) {
                // Values are read with getString, so every returned parameter value is a string
                // whatever was typed into the row.
                param.put(field, row.getString(field));
            }
            value.add(param);
        });
        Map<String, Object> returnData = new HashMap<>(4);
        // "pluginNumber" is passed through unchanged from the show parameter, so the caller can
        // tell which plugin the returned values belong to.
        returnData.put("pluginNumber", this.getView().getFormShowParameter().getCustomParam("pluginNumber"));
        returnData.put("value", value);
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }
}
