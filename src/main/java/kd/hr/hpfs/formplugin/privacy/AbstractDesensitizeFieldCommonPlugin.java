/*
 * Holds the shared masking logic for the privacy plugins. Each setting maps a field shown on this
 * page to a source field on another entity, and the privacy center's rule for that source field
 * decides whether and how the shown field is masked. Subclasses call dealDesensitizeField; it
 * writes the masked value to the client and then either updates the control's privacy metadata or
 * inserts an eye icon after it. The cached control meta state stops the same privacy flag from
 * being sent twice.
 */
package kd.hr.hpfs.formplugin.privacy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.privacy.PrivacyCenterUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.hr.hbp.common.control.HRVectorAp;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hpfs.common.model.privacy.DesensitizeInfoGroup;

/**
 * 脱敏基类处理
 * Shared logic that masks a shown field using the privacy rule of a field on another page.
 */
public abstract class AbstractDesensitizeFieldCommonPlugin extends HRDataBaseEdit {
    private static final Log LOGGER = LogFactory.getLog(AbstractDesensitizeFieldCommonPlugin.class);
    /**
     * This key is used both inside the client action payload and as the cached control meta state
     * entry.
     */
    private static final String ISPRIVACY = "isprivacy";

    /**
     * Sends an "updateControlMetadata" client action with the payload {item:{privacy:{isprivacy,
     * canshowdetail}}} and then caches isprivacy for the control.
     */
    protected void setDesensitizedState(String fldKey, boolean isDesensitize, boolean canShowDetail) {
        ClientViewProxy clientViewProxy = (ClientViewProxy) getView().getService(IClientViewProxy.class);
        Map<String, Object> viewState = clientViewProxy.getControlMetaState(fldKey);
        // Only isprivacy is compared with the cache, so a call that changes only canShowDetail is
        // not sent.
        if (viewState != null && Boolean.valueOf(isDesensitize).equals(viewState.get(ISPRIVACY))) {
            return;
        }
        Map<String, Object> map = new HashMap<>(3);
        map.put(ISPRIVACY, isDesensitize);
        map.put("canshowdetail", canShowDetail);

        Map<String, Map> privacyMap = new HashMap<>(3);
        privacyMap.put("privacy", map);
        Map<String, Object> ctl = new HashMap<>(3);
        ctl.put("item", privacyMap);

        List<Object> paras = new ArrayList<>(6);
        paras.add(fldKey);
        paras.add(ctl);
        clientViewProxy.addAction("updateControlMetadata", paras);

        // The flag is cached after the action is queued, so a repeat call with the same flag
        // returns at the check above.
        clientViewProxy.setControlMetaState(fldKey, ISPRIVACY, isDesensitize);
    }

    /**
     * Looks up the container named "<showFieldKey>panelap" and inserts a 16px eye-font vector,
     * keyed by the setting's eye key, directly after the shown field.
     */
    protected void setDesensitizedState(DesensitizeInfoGroup.DesensitizeInfoGroupField pageKeyDesensitizeInfoGroupField) {
        Container flexPanel = getView().getControl(pageKeyDesensitizeInfoGroupField.getShowFieldKey() + "panelap");
        if (flexPanel == null) {
            LOGGER.info("AbstractDesensitizeFieldPlugin flexPanel is null");
            return;
        }
        for (int i = 0; i < flexPanel.getItems().size(); i++) {
            Control control = flexPanel.getItems().get(i);
            if (control.getKey().equals(pageKeyDesensitizeInfoGroupField.getShowFieldKey())) {
                VectorAp vectorAp = new HRVectorAp.Builder(pageKeyDesensitizeInfoGroupField.getEyeKey()).setfontClass("kdfont kdfont-yanjing")
                        .setWidth(new LocaleString("16px")).setHeight(new LocaleString("16px")).setMarginLeft("5px")
                        .setAlignSelf("flex-end").build();
                // A field at index 2 gets its icon at index 3, right beside it.
                flexPanel.insertControls(i + 1, Collections.singletonList(vectorAp.createControl()));
            }
        }
    }

    /**
     * Changes only the value shown in the client control; the model value stays unmasked.
     */
    protected void setFieldProperty(String showFieldKey, Object desensitizeValue) {
        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        clientViewProxy.setFieldProperty(showFieldKey, "v", desensitizeValue);
    }

    /**
     * The shown field's own model value is masked with the rule of the configured source field on
     * the source page.
     */
    protected void dealDesensitizeField(DesensitizeInfoGroup.DesensitizeInfoGroupField pageKeyDesensitizeInfoGroupField,
                                        String showFieldKey) {

        Object value = getModel().getValue(showFieldKey);
        // An empty object of the source page's entity type is built only to reach that page's
        // property metadata.
        DynamicObject dynamicObject = new DynamicObject(MetadataServiceHelper.getDataEntityType(pageKeyDesensitizeInfoGroupField.getPageKey()));
        DataEntityPropertyCollection pageKeyProperties = dynamicObject.getDataEntityType().getProperties();
        IDataEntityProperty property = pageKeyProperties.get(pageKeyDesensitizeInfoGroupField.getFieldKey());
        // An unknown source field key leaves the shown field untouched.
        if (property == null) {
            return;
        }

        // The rule is evaluated with the current language, the "FORM" scene and this page's data
        // entity, not the source page's data.
        boolean desensitizeField = PrivacyCenterServiceHelper.isDesensitizeField(property,
                Lang.get().toString(), "FORM", getModel().getDataEntity());

        if (desensitizeField) {
            boolean isDesensitizedState = false;
            boolean canShowDetail = false;
            String strategy = PrivacyCenterUtils.getDesensitizeStrategy(property, "FORM", getModel().getDataEntity());
            // A PLAINTEXT strategy writes no value and leaves both flags false.
            if (!"PLAINTEXT".equals(strategy)) {
                Object desensitizeValue = PrivacyCenterServiceHelper.getDesensitizeValue(property,
                        Lang.get().toString(), "FORM", getModel().getDataEntity(), value);
                setFieldProperty(showFieldKey, desensitizeValue);
                // Fields whose parent is an entry type get the masked value, but their isprivacy
                // flag stays false.
                if (!(property.getParent() instanceof EntryType)) {
                    isDesensitizedState = true;
                }
                // CLICKVIEW is the only strategy that allows the detail to be revealed.
                if ("CLICKVIEW".equals(strategy)) {
                    canShowDetail = true;
                }
            }

            // With no eye key, the metadata route runs even when both flags are false. For
            // example, a CLICKVIEW header field sends (key, true, true). With an eye key, the icon
            // is added only when canShowDetail is true.
            if (StringUtils.isBlank(pageKeyDesensitizeInfoGroupField.getEyeKey())) {
                setDesensitizedState(showFieldKey, isDesensitizedState, canShowDetail);
            } else if (canShowDetail) {
                setDesensitizedState(pageKeyDesensitizeInfoGroupField);
            }
        }
    }
}
