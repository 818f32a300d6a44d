/*
 * Backs the popup that configures the value of one strategy field. When the form is created, it
 * reads the JSON custom parameter "param" to fill the tactic and field. It then either loads the
 * caller's options into the "val" combo or sets the base entity, and refills the four config
 * fields from any earlier data. On the "confirm" operation it reads the same four fields back into
 * a map, returns that map to the parent view and closes the popup. CONFIG_FIELDS is the shared
 * list that both the refill and the return use.
 */
package kd.hr.hpfs.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @Description 变动策略值配置弹窗插件(hpfs_chgstrategyconfig)，由StrategyEditPlugin打开
 **/
public class StrategyConfigEditPlugin extends HRDataBaseEdit {

    /**
     * 字段的值配置，确认后返回给变动策略
     */
    private static final String[] CONFIG_FIELDS = {"limittype", "chgtype", "val", "valrange"};

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The parsed map is dereferenced right away, so the caller must always pass "param" with
        // at least "chgtactic" and "field".
        Map<String, Object> param = SerializationUtils.fromJsonString(
                this.getView().getFormShowParameter().getCustomParam("param"), Map.class);
        this.getModel().setValue("chgtactic", param.get("chgtactic"));
        this.getModel().setValue("field", param.get("field"));
        // 下拉及布尔字段以下拉项为可选值，基础资料字段展示其基础资料
        List<Map<String, String>> comboList = (List<Map<String, String>>) param.get("combo");
        // Each combo entry's "name" becomes the caption and its "value" the stored value. For
        // example, [{name:"A", value:"1"}] gives one option, "A", that saves "1". Without a combo
        // list the options are left untouched and only "baseentity" is set from "baseEntityId".
        if (comboList != null) {
            ComboEdit comboEdit = this.getControl("val");
            comboEdit.setComboItems(comboList.stream()
                    .map(item -> new ComboItem(new LocaleString(item.get("name")), item.get("value")))
                    .collect(Collectors.toList()));
        } else {
            this.getModel().setValue("baseentity", param.get("baseEntityId"));
        }
        // 回填之前的配置
        Map<String, Object> data = (Map<String, Object>) param.get("data");
        if (data != null) {
            // A key missing from the earlier data sets that field to null, so a partial map clears
            // the fields it leaves out.
            for (String field : CONFIG_FIELDS) {
                this.getModel().setValue(field, data.get(field));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (HRStringUtils.equals(args.getOperateKey(), "confirm")) {
            Map<String, Object> dataMap = new HashMap<>();
            for (String field : CONFIG_FIELDS) {
                // The keys of the returned map are exactly the CONFIG_FIELDS names, so the opener
                // reads back the same names it sent in "data".
                dataMap.put(field, this.getModel().getValue(field));
            }
            this.getView().returnDataToParent(dataMap);
            this.getView().close();
        }
    }
}
