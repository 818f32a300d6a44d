/*
 * Masks fields per page after data binding. The app id is the entity id's part before the first
 * underscore. The work runs only when the global "desensitize_enable" switch is true and the form
 * is not in add-new status. It loads the groups stored under "<appId>_desensitize_field", picks
 * the first group whose show page key equals the current entity name, and masks each configured
 * field present on the page. Keys ending in "_eye" are served as clickable vectors, and a click
 * reveals plain text when the source field's strategy is CLICKVIEW, reading the same settings
 * again.
 */
package kd.hr.hpfs.formplugin.privacy;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.List;
import java.util.Optional;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.privacy.PrivacyCenterUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.Vector;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hpfs.business.service.config.IDevParamConfigService;
import kd.hr.hpfs.common.model.privacy.DesensitizeInfoGroup;

/**
 * 脱敏配置
 * Per-page desensitization driven by the "<appId>_desensitize_field" config, grouped by show
 * page.
 */
public class AbstractDesensitizeFieldPlugin extends AbstractDesensitizeFieldCommonPlugin {
    private static final Log LOGGER = LogFactory.getLog(AbstractDesensitizeFieldPlugin.class);

    private static final String EYE = "_eye";

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);

        // An id with no underscore yields the whole id. The form's app id is used only when the
        // split is empty, as for an id made only of underscores.
        String[] entityIds = getView().getEntityId().split("_");
        String appId = ArrayUtils.isEmpty(entityIds) ? getView().getFormShowParameter().getAppId() : entityIds[0];
        LOGGER.info("AbstractDesensitizeFieldPlugin appId== [{}]", appId);
        if (StringUtils.isBlank(appId)) {
            return;
        }

        // parseBoolean is true only for "true" in any letter case, so a missing or other value
        // disables masking.
        String enable = IDevParamConfigService.getInstance().queryBusinessValueByBusinessKey("desensitize_enable");
        LOGGER.info("AbstractDesensitizeFieldPlugin desensitize_enable== [{}]", enable);
        if (!Boolean.parseBoolean(enable)) {
            return;
        }

        // 新增页面不做脱敏处理
        if (OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus())) {
            LOGGER.info("AbstractDesensitizeFieldPlugin OperationStatus.ADDNEW ,showPageKey==[{}]",
                    getModel().getDataEntityType().getName());
            return;
        }

        String configs = IDevParamConfigService.getInstance().queryLargeBusinessValueByBusinessKey(appId + "_desensitize_field");
        LOGGER.info("AbstractDesensitizeFieldPlugin configs== [{}]", configs);
        if (StringUtils.isBlank(configs)) {
            return;
        }

        List<DesensitizeInfoGroup> desensitizeInfoGroups = JSON.parseArray(configs, DesensitizeInfoGroup.class);

        String showPageKey = getModel().getDataEntityType().getName();
        // Only the first group for this page is used; later groups with the same show page key are
        // ignored.
        Optional<DesensitizeInfoGroup> desensitizeInfoGroupOptional =
                desensitizeInfoGroups.stream().filter(group -> showPageKey.equals(group.getShowPageKey())).findFirst();

        if (!desensitizeInfoGroupOptional.isPresent()) {
            return;
        }

        DesensitizeInfoGroup desensitizeInfoGroup = desensitizeInfoGroupOptional.get();
        List<DesensitizeInfoGroup.DesensitizeInfoGroupField> desensitizeInfoGroupFields = desensitizeInfoGroup.getDesensitizeInfoGroupFields();

        DataEntityPropertyCollection showProperties = getModel().getDataEntityType().getProperties();
        for (DesensitizeInfoGroup.DesensitizeInfoGroupField pageKeyDesensitizeInfoGroupField : desensitizeInfoGroupFields) {
            String showFieldKey = pageKeyDesensitizeInfoGroupField.getShowFieldKey();
            // Configured fields that do not exist on this page's entity are skipped.
            if (showProperties.containsKey(showFieldKey)) {
                dealDesensitizeField(pageKeyDesensitizeInfoGroupField, showFieldKey);
            }
        }
    }

    /**
     * Any requested control key ending in "_eye", including the icons inserted by the base class,
     * gets a Vector whose clicks come back to this plugin's click method.
     */
    @Override
    public void onGetControl(OnGetControlArgs args) {
        super.onGetControl(args);
        String key = args.getKey();
        if (key.endsWith(EYE)) {
            Vector control = new Vector();
            control.setKey(key);
            control.setView(this.getView());
            // 绑定点击事件
            control.addClickListener(this);
            args.setControl(control);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (key.endsWith(EYE)) {
            // 点击眼睛图标后显示字段明文
            String[] split = key.split("_");
            if (split.length != 2) return;
            if (canShowDetail(key)) {
                // The raw model value overwrites the masked client value, which shows the plain
                // text.
                setFieldProperty(split[0], getModel().getValue(split[0]));
            }
        }
        // This line runs for every clicked control except eye keys rejected above, so the control
        // is hidden even when the reveal was refused.
        getView().setVisible(Boolean.FALSE, key);
    }

    /**
     * Repeats the app id and group lookup from afterBindData. The first field whose eye key equals
     * the clicked key decides: the result is true only if its source property exists and its FORM
     * strategy is CLICKVIEW.
     */
    private boolean canShowDetail(String eyeKey) {
        String[] entityIds = getView().getEntityId().split("_");
        String appId = ArrayUtils.isEmpty(entityIds) ? getView().getFormShowParameter().getAppId() : entityIds[0];
        if (StringUtils.isBlank(appId)) {
            return false;
        }
        String configs = IDevParamConfigService.getInstance().queryLargeBusinessValueByBusinessKey(appId + "_desensitize_field");
        if (StringUtils.isBlank(configs)) {
            return false;
        }
        String showPageKey = getModel().getDataEntityType().getName();
        Optional<DesensitizeInfoGroup> groupOptional = JSON.parseArray(configs, DesensitizeInfoGroup.class).stream()
                .filter(group -> showPageKey.equals(group.getShowPageKey())).findFirst();
        // A missing group or a group with no field list means nothing can be revealed.
        if (!groupOptional.isPresent() || groupOptional.get().getDesensitizeInfoGroupFields() == null) {
            return false;
        }
        for (DesensitizeInfoGroup.DesensitizeInfoGroupField field : groupOptional.get().getDesensitizeInfoGroupFields()) {
            if (eyeKey.equals(field.getEyeKey())) {
                DynamicObject dynamicObject = new DynamicObject(MetadataServiceHelper.getDataEntityType(field.getPageKey()));
                IDataEntityProperty property = dynamicObject.getDataEntityType().getProperties().get(field.getFieldKey());
                return property != null && "CLICKVIEW".equals(
                        PrivacyCenterUtils.getDesensitizeStrategy(property, "FORM", getModel().getDataEntity()));
            }
        }
        // No configured field owns this eye key.
        return false;
    }

}
