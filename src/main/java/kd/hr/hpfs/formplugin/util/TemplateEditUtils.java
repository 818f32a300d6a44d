/*
 * Builds form controls and entity properties at runtime for template fields drawn from field
 * descriptors. `addGetControl` reads a descriptor's property type name, key, lock and must-input
 * flag, picks a matching edit factory, and hands the configured control to the get-control event.
 * Each `get*Edit` factory creates a new control bound to the plugin's view. Each `get*Prop`
 * factory creates a property named by `apKey`, with a localized display name and the dbIgnore flag
 * set. The class keeps no state, so its methods can be called in any order.
 */
package kd.hr.hpfs.formplugin.util;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.AdminDivisionEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.PictureEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.UserEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hpfs.formplugin.model.DrawFormFieldDto;

/**
 * Stateless holder of static factories; every call builds a new object, so controls and properties
 * are never shared between events or forms.
 */
public class TemplateEditUtils {

    /**
     * Answers a get-control event for one dynamically drawn field. Only the property type names
     * listed in the switch produce a control. For any other name, the event is left as this method
     * found it.
     */
    public static void addGetControl(DrawFormFieldDto drawFormField,
                                     OnGetControlArgs e, HRDataBaseEdit abstractFormDrawEdit) {
        String key = drawFormField.getClassSimpleName();
        String field = drawFormField.getField();
        String lock = drawFormField.getLock();
        Boolean isMust = drawFormField.isMustInput();
        // Switching on a String throws `NullPointerException` when the class simple name is null,
        // so descriptors must always carry one.
        switch (key) {
            // City fields reuse the plain basedata control, with the same key, display and lock
            // setup as ordinary basedata fields.
            case "BasedataProp":
            case "CityProp":
                BasedataEdit basedataEdit = TemplateEditUtils.getBasedataEdit(field, abstractFormDrawEdit,
                        new BasedataEdit(), lock, isMust);
                e.setControl(basedataEdit);
                break;
            case "UserProp":
                // A `UserEdit` instance is passed into `getBasedataEdit`, so user fields get
                // exactly the basedata configuration while keeping the user-specific control type.
                e.setControl(TemplateEditUtils.getBasedataEdit(field, abstractFormDrawEdit, new UserEdit(), lock, isMust));
                break;
            case "MulBasedataProp":
                MulBasedataEdit mulBasedataEdit = TemplateEditUtils.getMulBasedataEdit(field, abstractFormDrawEdit, lock, isMust);
                e.setControl(mulBasedataEdit);
                break;
            case "TextProp":
            case "MuliLangTextProp":
                TextEdit textEdit = TemplateEditUtils.getTextEdit(field, abstractFormDrawEdit, lock, isMust);
                e.setControl(textEdit);
                break;
           // All four numeric property types share one decimal control, and no lock value is
           // passed, so the descriptor's lock is not applied to numeric fields.
           case "BigIntProp":
            case "LongProp":
            case "IntegerProp":
            case "DecimalProp":
                DecimalEdit decimalEdit = TemplateEditUtils.getDecimalEdit(field, abstractFormDrawEdit, isMust);
                e.setControl(decimalEdit);
                break;
            // Date and date-time fields get separate control types. Neither receives the lock
            // value.
            case "DateProp":
                DateEdit dateEdit = TemplateEditUtils.getDateEdit(field, abstractFormDrawEdit, isMust);
                e.setControl(dateEdit);
                break;
            case "DateTimeProp":
                e.setControl(TemplateEditUtils.getDateTimeEdit(field, abstractFormDrawEdit, isMust));
                break;
            // Boolean fields fall back to the generic `FieldEdit`, configured with key, view and
            // must-input only.
            case "BooleanProp":
                FieldEdit fieldEdit = TemplateEditUtils.getFieldEdit(field, abstractFormDrawEdit, isMust);
                e.setControl(fieldEdit);
                break;

            case "ComboProp":
                ComboEdit comboEdit = TemplateEditUtils.getComboEdit(field, abstractFormDrawEdit, lock, isMust);
                e.setControl(comboEdit);
                break;
            case "MulComboProp":
                e.setControl(TemplateEditUtils.getMulComboEdit(field, abstractFormDrawEdit, lock, isMust));
                break;
            case "AdminDivisionProp":
                AdminDivisionEdit adminDivisionEdit = TemplateEditUtils.getAdminDivisionEdit(field, abstractFormDrawEdit, isMust);
                e.setControl(adminDivisionEdit);
                break;
            // The picture control is the only control that gets its click listener added here, in
            // `addGetControl`. Clicks on it reach the drawing plugin.
            case "PictureProp":
                PictureEdit pictureEdit = TemplateEditUtils.getPictureEdit(field, abstractFormDrawEdit, isMust);
                pictureEdit.addClickListener(abstractFormDrawEdit);
                e.setControl(pictureEdit);
                break;
            // For labels, the descriptor's field value is the label key. `getLabel` registers the
            // plugin as click listener itself.
            case "Label":
                e.setControl(TemplateEditUtils.getLabel(field, abstractFormDrawEdit));
                break;
            default:
                break;
        }

    }

    /**
     * All edit factories follow one order: create, set key, attach the plugin's current view, then
     * set the remaining flags. The key is what ties the control to a field of that view.
     */
    public static PictureEdit getPictureEdit(String key, AbstractFormPlugin plugin, Boolean isMust) {
        PictureEdit pictureEdit = new PictureEdit();
        pictureEdit.setKey(key);
        pictureEdit.setView(plugin.getView());
        pictureEdit.setMustInput(isMust);
        return pictureEdit;
    }

    /**
     * Administrative-division control. It takes no lock value, matching the `AdminDivisionProp`
     * case in `addGetControl`.
     */
    public static AdminDivisionEdit getAdminDivisionEdit(String key, AbstractFormPlugin plugin, Boolean isMust) {
        AdminDivisionEdit adminDivisionEdit = new AdminDivisionEdit();
        adminDivisionEdit.setKey(key);
        adminDivisionEdit.setView(plugin.getView());
        adminDivisionEdit.setMustInput(isMust);
        return adminDivisionEdit;
    }

    /**
     * Single-select combo control. Unlike the numeric and date controls, it forwards the
     * descriptor's lock value.
     */
    public static ComboEdit getComboEdit(String key, AbstractFormPlugin plugin, String lock, Boolean isMust) {
        ComboEdit comboEdit = new ComboEdit();
        comboEdit.setKey(key);
        comboEdit.setView(plugin.getView());
        comboEdit.setLock(lock);
        comboEdit.setMustInput(isMust);
        return comboEdit;
    }

    /**
     * Multi-select counterpart of `getComboEdit`, configured the same way: key, view, lock, then
     * must-input.
     */
    public static MulComboEdit getMulComboEdit(String key, AbstractFormPlugin plugin, String lock, Boolean isMust) {
        MulComboEdit comboEdit = new MulComboEdit();
        comboEdit.setKey(key);
        comboEdit.setView(plugin.getView());
        comboEdit.setLock(lock);
        comboEdit.setMustInput(isMust);
        return comboEdit;
    }

    /**
     * Generic field control, used in `addGetControl` for boolean properties.
     */
    public static FieldEdit getFieldEdit(String key, AbstractFormPlugin plugin, Boolean isMust) {
        FieldEdit fieldEdit = new FieldEdit();
        fieldEdit.setKey(key);
        fieldEdit.setView(plugin.getView());
        fieldEdit.setMustInput(isMust);
        return fieldEdit;
    }

    /**
     * Date-only control. `getDateTimeEdit` is the variant for `DateTimeProp` fields.
     */
    public static DateEdit getDateEdit(String key, AbstractFormPlugin plugin, Boolean isMust) {
        DateEdit dateEdit = new DateEdit();
        dateEdit.setKey(key);
        dateEdit.setView(plugin.getView());
        dateEdit.setMustInput(isMust);
        return dateEdit;
    }

    /**
     * Builds a `DateTimeEdit`, even though the local variable is named `dateEdit`.
     */
    public static DateTimeEdit getDateTimeEdit(String key, AbstractFormPlugin plugin, Boolean isMust) {
        DateTimeEdit dateEdit = new DateTimeEdit();
        dateEdit.setKey(key);
        dateEdit.setView(plugin.getView());
        dateEdit.setMustInput(isMust);
        return dateEdit;
    }

    /**
     * Shared numeric control for `BigIntProp`, `LongProp`, `IntegerProp` and `DecimalProp` fields.
     */
    public static  DecimalEdit getDecimalEdit(String key, AbstractFormPlugin plugin, Boolean isMust) {
        DecimalEdit decimalEdit = new DecimalEdit();
        decimalEdit.setKey(key);
        decimalEdit.setView(plugin.getView());
        decimalEdit.setMustInput(isMust);
        return decimalEdit;
    }

    /**
     * Multi-select basedata control. Unlike `getBasedataEdit`, it does not set a field key or
     * display property.
     */
    public static MulBasedataEdit getMulBasedataEdit(String key, AbstractFormPlugin plugin, String lock, Boolean isMust) {
        MulBasedataEdit mulBasedataEdit = new MulBasedataEdit();
        mulBasedataEdit.setKey(key);
        mulBasedataEdit.setView(plugin.getView());
        mulBasedataEdit.setLock(lock);
        mulBasedataEdit.setMustInput(isMust);
        return mulBasedataEdit;
    }

    /**
     * Text control used for both plain and multilingual text properties. It applies the lock
     * value.
     */
    public static  TextEdit getTextEdit(String key, AbstractFormPlugin plugin, String lock, Boolean isMust) {
        TextEdit textEdit = new TextEdit();
        textEdit.setKey(key);
        textEdit.setView(plugin.getView());
        textEdit.setLock(lock);
        textEdit.setMustInput(isMust);
        return textEdit;
    }

    /**
     * Unlike `getLabel`, this registers no click listener. A caller must add one if button clicks
     * should reach the plugin.
     */
    public static Button getButtonAp(String key, AbstractFormPlugin plugin) {
        Button button = new Button();
        button.setKey(key);
        button.setView(plugin.getView());
        return button;
    }

    /**
     * Registers the plugin as click listener, so clicks on the label are delivered to that plugin.
     */
    public static Label getLabel(String key, AbstractFormPlugin plugin) {
        Label label=new Label();
        label.setKey(key);
        label.setView(plugin.getView());
        label.addClickListener(plugin);
        return label;
    }

    /**
     * Configures the caller-supplied instance and returns that same instance. This is how
     * subclasses such as `UserEdit` share the setup. The key serves as both control key and field
     * key. The display property `"name"` selects which property of the referenced record is shown.
     */
    public static BasedataEdit getBasedataEdit(String key, AbstractFormPlugin plugin, BasedataEdit basedataEdit,
                                               String lock, Boolean isMust) {
        basedataEdit.setKey(key);
        basedataEdit.setFieldKey(key);
        basedataEdit.setDisplayProp("name");
        basedataEdit.setView(plugin.getView());
        basedataEdit.setLock(lock);
        basedataEdit.setMustInput(isMust);
        return basedataEdit;
    }

    /**
     * Property factories use `apKey` as the property name and wrap `displayName` in a
     * `LocaleString`. Each sets dbIgnore to true.
     */
    public static PictureProp getPictureProp(String displayName, String apKey) {
        PictureProp pictureProp = new PictureProp();
        pictureProp.setName(apKey);
        pictureProp.setDisplayName(new LocaleString(displayName));
        pictureProp.setDbIgnore(true);
        return pictureProp;
    }

    /**
     * Administrative-division property, configured like the other simple property factories.
     */
    public static AdminDivisionProp getAdminDivisionProp(String displayName, String apKey) {
        AdminDivisionProp adminDivisionProp = new AdminDivisionProp();
        adminDivisionProp.setName(apKey);
        adminDivisionProp.setDisplayName(new LocaleString(displayName));
        adminDivisionProp.setDbIgnore(true);
        return adminDivisionProp;
    }

    /**
     * Multilingual text property. It is the only simple property factory that also sets an alias.
     */
    public static MuliLangTextProp getMuliLangTextProp(String displayName, String apKey) {
        MuliLangTextProp muliLangTextProp = new MuliLangTextProp();
        muliLangTextProp.setName(apKey);
        muliLangTextProp.setAlias("");
        muliLangTextProp.setDisplayName(new LocaleString(displayName));
        muliLangTextProp.setDbIgnore(true);
        return muliLangTextProp;
    }

    /**
     * Integer property, which `addGetControl` pairs with the shared decimal control.
     */
    public static IntegerProp getIntegerProp(String displayName, String apKey) {
        IntegerProp integerProp = new IntegerProp();
        integerProp.setName(apKey);
        integerProp.setDisplayName(new LocaleString(displayName));
        integerProp.setDbIgnore(true);
        return integerProp;
    }

    /**
     * Combo property with name and display name only. No combo items are set here.
     */
    public static ComboProp getComboProp(String displayName, String apKey) {
        ComboProp comboProp = new ComboProp();
        comboProp.setName(apKey);
        comboProp.setDisplayName(new LocaleString(displayName));
        comboProp.setDbIgnore(true);
        return comboProp;
    }

    /**
     * Boolean property, which `addGetControl` pairs with a generic `FieldEdit`.
     */
    public static BooleanProp getBooleanProp(String displayName, String apKey) {
        BooleanProp booleanProp = new BooleanProp();
        booleanProp.setName(apKey);
        booleanProp.setDisplayName(new LocaleString(displayName));
        booleanProp.setDbIgnore(true);
        return booleanProp;
    }

    /**
     * Date property, configured like the other simple property factories.
     */
    public static DateProp getDateProp(String displayName, String apKey) {
        DateProp dateProp = new DateProp();
        dateProp.setName(apKey);
        dateProp.setDisplayName(new LocaleString(displayName));
        dateProp.setDbIgnore(true);
        return dateProp;
    }

    /**
     * Big-integer property, which `addGetControl` pairs with the shared decimal control.
     */
    public static BigIntProp getBigIntProp(String displayName, String apKey) {
        BigIntProp bigIntProp = new BigIntProp();
        bigIntProp.setName(apKey);
        bigIntProp.setDisplayName(new LocaleString(displayName));
        bigIntProp.setDbIgnore(true);
        return bigIntProp;
    }

    /**
     * Long property, which `addGetControl` pairs with the shared decimal control.
     */
    public static LongProp getLongProp(String displayName, String apKey) {
        LongProp longProp = new LongProp();
        longProp.setName(apKey);
        longProp.setDisplayName(new LocaleString(displayName));
        longProp.setDbIgnore(true);
        return longProp;
    }

    /**
     * Plain text property, which `addGetControl` pairs with a `TextEdit`.
     */
    public static TextProp getTextProp(String displayName, String apKey) {
        TextProp textProp = new TextProp();
        textProp.setName(apKey);
        textProp.setDisplayName(new LocaleString(displayName));
        textProp.setDbIgnore(true);
        return textProp;
    }

    /**
     * Builds a new basedata property that points at the same base entity as `entityProperty` and
     * copies its reference-id property name. Name, display name, dbIgnore and alias are set as in
     * the other factories. `entityProperty` must be non-null and carry a base entity id that the
     * metadata cache can resolve.
     */
    public static BasedataProp getBasedataProp(BasedataProp entityProperty,String displayName, String apKey) {
        // The entity type is looked up once and then reused for two things: the property's complex
        // type, and its `id` reference property.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityProperty.getBaseEntityId());
        BasedataProp basedataProp = new BasedataProp();
        basedataProp.setName(apKey);
        basedataProp.setComplexType(dataEntityType);
        basedataProp.setBaseEntityId(entityProperty.getBaseEntityId());
        // The reference id property object comes from the looked-up entity type's `"id"` property,
        // while its name is copied from `entityProperty`. Both settings are needed.
        basedataProp.setRefIdProp(dataEntityType.getProperty("id"));
        basedataProp.setRefIdPropName(entityProperty.getRefIdPropName());
        basedataProp.setDisplayName(new LocaleString(displayName));
        basedataProp.setDbIgnore(true);
        basedataProp.setAlias("");
        return basedataProp;
    }


}
