/*
 * Masks fields on the current page after its data is bound, using a JSON list of field settings
 * stored under the app id plus "_collect_desensitize_field". Pages opened in add-new status, a
 * blank app id and a blank setting all stop processing early. A multi-field entry masks every page
 * property whose name starts with the configured show key, unless the page's entity name is found
 * in the "filter_single_page_keys" value. A single entry, or a filtered page, masks only a
 * property whose name equals the key exactly. Each match goes through the inherited
 * dealDesensitizeField.
 */
package kd.hr.hpfs.formplugin.privacy;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hpfs.business.service.config.IDevParamConfigService;
import kd.hr.hpfs.common.model.privacy.DesensitizeInfoGroup;

/**
 * 脱敏配置-多页面脱敏字段脱敏结果收集
 * Collects desensitized values for fields configured under the app's
 * "_collect_desensitize_field" key, matching fields by exact key or by prefix.
 */
public class AbstractDesensitizeFieldCollectPlugin extends AbstractDesensitizeFieldCommonPlugin {
    private static final Log LOGGER = LogFactory.getLog(AbstractDesensitizeFieldCollectPlugin.class);

    @Override
    public void afterBindData(EventObject eventObject) {
        // The base binding runs first, so the model values read later are already loaded.
        super.afterBindData(eventObject);

        String appId = getView().getFormShowParameter().getAppId();
        LOGGER.info("AbstractDesensitizeFieldCollectPlugin appId== [{}]", appId);
        if (StringUtils.isBlank(appId)) {
            return;
        }

        // 新增页面不做脱敏处理
        if (OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus())) {
            LOGGER.info("AbstractDesensitizeFieldCollectPlugin OperationStatus.ADDNEW ,showPageKey==[{}]",
                    getModel().getDataEntityType().getName());
            return;
        }

        // The key is built by suffixing the app id, so app id "app1" reads
        // "app1_collect_desensitize_field".
        String configs = IDevParamConfigService.getInstance().queryLargeBusinessValueByBusinessKey(appId + "_collect_desensitize_field");
        LOGGER.info("AbstractDesensitizeFieldCollectPlugin configs== [{}]", configs);
        if (StringUtils.isBlank(configs)) {
            return;
        }

        // If this key is unset, no page is filtered.
        String filterSinglePageKeys = IDevParamConfigService.getInstance().queryLargeBusinessValueByBusinessKey("filter_single_page_keys");
        LOGGER.info("AbstractDesensitizeFieldCollectPlugin filterSinglePageKeys== [{}]", filterSinglePageKeys);

        DataEntityPropertyCollection showProperties = getModel().getDataEntityType().getProperties();
        List<DesensitizeInfoGroup.DesensitizeInfoGroupField> desensitizeInfoGroupFields
                = JSON.parseArray(configs, DesensitizeInfoGroup.DesensitizeInfoGroupField.class);
        for (DesensitizeInfoGroup.DesensitizeInfoGroupField pageKeyDesensitizeInfoGroupField : desensitizeInfoGroupFields) {
            String tempShowFieldKey = pageKeyDesensitizeInfoGroupField.getShowFieldKey();
            // The prefix branch needs both isMultiField and a page that is not filtered; every
            // other case falls to the exact-key branch.
            if (pageKeyDesensitizeInfoGroupField.isMultiField() && (filterSinglePageKeys == null || !filterSinglePageKeys.contains(getModel().getDataEntityType().getName()))) {
                //存在属性前缀作为子字段
                //showProperties的Name去获取属性
                for (IDataEntityProperty showProperty : showProperties) {
                    // Prefix matching: show key "phone" matches the properties "phone", "phone1"
                    // and "phonebak", and each of them is masked with the same source field rule.
                    if (showProperty.getName().startsWith(tempShowFieldKey)) {
                        String showFieldKey = showProperty.getName();
                        dealDesensitizeField(pageKeyDesensitizeInfoGroupField, showFieldKey);
                    }
                }
            } else {
                // A configured key that is absent from this page's entity is skipped silently.
                if (showProperties.containsKey(tempShowFieldKey)) {
                    dealDesensitizeField(pageKeyDesensitizeInfoGroupField, tempShowFieldKey);
                }
            }
        }
    }
}
