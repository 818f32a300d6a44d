/*
 * Turns a DrawFormFieldDto that describes one form property into a platform metadata Field that
 * can be drawn as a form control. The public entry point reads the property's class simple name
 * and hands the DTO to one private builder picked by that name. It then returns whatever that
 * builder made. Each builder creates a new field object and sets its key from the DTO. Depending
 * on the type, it also copies the must-input flag, display name, base entity, display style or
 * combo items, and applies a few fixed settings. Nothing is kept between calls, so every call
 * yields a new field built only from the DTO passed in.
 */
package kd.hr.hpfs.formplugin.service;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.businessfield.UserField;
import kd.bos.metadata.entity.commonfield.AdminDivisionField;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IconField;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.MulComboField;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.entity.commonfield.PictureField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.hr.hpfs.formplugin.model.DrawFormFieldDto;

/**
 * Has no fields; its output depends only on the DTO given to each call.
 */
public class ApControlService {


    // Builds the metadata field matching the property type; unknown types give null.
    public Field createField(DrawFormFieldDto drawFormField) {
        // Stays null only when no case below matches.
        Field field = null;
        String classSimpleName = drawFormField.getClassSimpleName();
        // A switch on a String throws NullPointerException when the name is null. Matching is
        // exact and case-sensitive, so "basedataProp" falls to default and returns null.
        switch (classSimpleName) {
            // These six property kinds, among them city, creator, modifier and org properties, all
            // go through the single-basedata builder. A "CreaterProp" therefore comes back as a
            // BasedataField.
            case "BasedataProp":
            case "CityProp":
            case "CreaterProp":
            case "ModifierProp":
            case "OrgProp":
            case "MainOrgProp":
                field = customBaseDataControlAp(drawFormField);
                break;
            case "MulBasedataProp":
                field = customMulBaseDataControlAp(drawFormField);
                break;
            case "TextProp":
                field = customTextControlAp(drawFormField);
                break;
            // Long and big-integer properties share one builder and both become a BigIntField.
            case "LongProp":
            case "BigIntProp":
                field = customBigIntControlAp(drawFormField);
                break;
            case "DecimalProp":
                field = customDecimalControlAp(drawFormField);
                break;
            case "DateProp":
                field = customDateControlAp(drawFormField);
                break;
            case "BooleanProp":
                field = customCheckBoxControlAp(drawFormField);
                break;
            // A bill status property is drawn as an ordinary combo, using the items carried in the
            // DTO.
            case "ComboProp":
            case "BillStatusProp":
                field = customComboControlAp(drawFormField);
                break;
            case "IntegerProp":
                field = customIntegerControlAp(drawFormField);
                break;
            case "MuliLangTextProp":
                field = customMulilangTextControlAp(drawFormField);
                break;
            case "AdminDivisionProp":
                field = customAdminDivisionControlAp(drawFormField);
                break;
            case "PictureProp":
                field = customPicControlAp(drawFormField);
                break;
            case "AttachmentProp":
                field = customAttachmentControlAp(drawFormField);
                break;
            // Creation and modification date properties become date-time fields, not plain date
            // fields.
            case "DateTimeProp":
            case "CreateDateProp":
            case "ModifyDateProp":
                field = customDateTimeControlAp(drawFormField);
                break;
            case "MulComboProp":
                field = customMulComboControlAp(drawFormField);
                break;
            case "UserProp":
                field = customUserControlAp(drawFormField);
                break;
            case "IconProp":
                field = customIconControlAp(drawFormField);
                break;
            default:
                break;
        }
        return field;
    }

    /**
     * The DTO's field value is used as both id and key. Lookups show and search on the base
     * entity's "name" property. Detail viewing is on and an empty value is not enabled, while
     * must-input still follows the DTO.
     */
    private Field customBaseDataControlAp(DrawFormFieldDto drawFormField) {
        BasedataField basedataField = new BasedataField();
        basedataField.setName(new LocaleString(drawFormField.getName()));
        basedataField.setBaseEntityId(drawFormField.getBaseEntityId());
        basedataField.setId(drawFormField.getField());
        basedataField.setKey(drawFormField.getField());
        basedataField.setDisplayStyle(drawFormField.getDisplayStyle());
        basedataField.setDisplayProp("name");
        basedataField.setEditSearchProp("name");
        basedataField.setMustInput(drawFormField.isMustInput());
        basedataField.setViewDetail(true);
        basedataField.setEnableNull(false);
        return basedataField;
    }

    /**
     * The DTO's field value serves as id, key and field name. No display name is set here, unlike
     * the single-basedata builder. A new, empty EntityMetadata is attached to the field.
     */
    private Field customMulBaseDataControlAp(DrawFormFieldDto drawFormField) {
        MulBasedataField basedataField = new MulBasedataField();
        basedataField.setBaseEntityId(drawFormField.getBaseEntityId());
        basedataField.setId(drawFormField.getField());
        basedataField.setKey(drawFormField.getField());
        basedataField.setAllowAutoList(true);
        basedataField.setFieldName(drawFormField.getField());
        basedataField.setCacheLookUpList(true);
        basedataField.setLableHyperlink(false);
        basedataField.setMustInput(drawFormField.isMustInput());
        basedataField.setAllowAutoList(true);
        basedataField.setEntityMetadata(new EntityMetadata());
        basedataField.setOrgFuncs(drawFormField.getField());
        return basedataField;
    }

    /**
     * Copies key, must-input and display name; the display name is wrapped in a LocaleString.
     */
    private Field customTextControlAp(DrawFormFieldDto drawFormField) {
        TextField textField = new TextField();
        textField.setKey(drawFormField.getField());
        textField.setMustInput(drawFormField.isMustInput());
        textField.setName(new LocaleString(drawFormField.getName()));
        return textField;
    }

    /**
     * Only key and must-input are set, so the control carries no display name of its own.
     */
    private Field customBigIntControlAp(DrawFormFieldDto drawFormField) {
        BigIntField bigIntField = new BigIntField();
        bigIntField.setKey(drawFormField.getField());
        bigIntField.setMustInput(drawFormField.isMustInput());
        return bigIntField;
    }

    /**
     * Fixed at precision 23 and scale 2: 23 digits in total, 2 of them after the decimal point,
     * leaving 21 before it.
     */
    private Field customDecimalControlAp(DrawFormFieldDto drawFormField) {
        DecimalField decimalField = new DecimalField();
        decimalField.setKey(drawFormField.getField());
        decimalField.setMustInput(drawFormField.isMustInput());
        decimalField.setPrecision(23);
        decimalField.setScale(2);
        return decimalField;
    }

    /**
     * Sets only key and must-input; date-time properties use the separate date-time builder below.
     */
    private Field customDateControlAp(DrawFormFieldDto drawFormField) {
        DateField dateField = new DateField();
        dateField.setKey(drawFormField.getField());
        dateField.setMustInput(drawFormField.isMustInput());
        return dateField;
    }

    /**
     * The DTO's display style is passed on as the check box's show style.
     */
    private Field customCheckBoxControlAp(DrawFormFieldDto drawFormField) {
        CheckBoxField checkBoxField = new CheckBoxField();
        checkBoxField.setKey(drawFormField.getField());
        checkBoxField.setShowStyle(drawFormField.getDisplayStyle());
        checkBoxField.setMustInput(drawFormField.isMustInput());
        return checkBoxField;
    }

    /**
     * The DTO's combo item list is handed straight to the field, so the options shown are exactly
     * those the caller supplied.
     */
    private Field customComboControlAp(DrawFormFieldDto drawFormField) {
        ComboField comboField = new ComboField();
        comboField.setKey(drawFormField.getField());
        comboField.setItems(drawFormField.getComboItemList());
        comboField.setMustInput(drawFormField.isMustInput());
        return comboField;
    }

    /**
     * Copies key, must-input and display name.
     */
    private Field customIntegerControlAp(DrawFormFieldDto drawFormField) {
        IntegerField integerField = new IntegerField();
        integerField.setKey(drawFormField.getField());
        integerField.setMustInput(drawFormField.isMustInput());
        integerField.setName(new LocaleString(drawFormField.getName()));
        return integerField;
    }

    /**
     * The default value is fixed and the text is kept to a single line; must-input follows the
     * DTO.
     */
    private Field customMulilangTextControlAp(DrawFormFieldDto drawFormField) {
        MuliLangTextField muliLangTextField = new MuliLangTextField();
        muliLangTextField.setKey(drawFormField.getField());
        muliLangTextField.setDefValue("");
        muliLangTextField.setMutiLine(false);
        muliLangTextField.setMustInput(drawFormField.isMustInput());
        return muliLangTextField;
    }

    /**
     * Sets only key and must-input.
     */
    private Field customAdminDivisionControlAp(DrawFormFieldDto drawFormField) {
        AdminDivisionField adminDivisionField = new AdminDivisionField();
        adminDivisionField.setKey(drawFormField.getField());
        adminDivisionField.setMustInput(drawFormField.isMustInput());
        return adminDivisionField;
    }

    /**
     * Copies key, must-input and display name.
     */
    private Field customPicControlAp(DrawFormFieldDto drawFormField) {
        PictureField pictureField = new PictureField();
        pictureField.setKey(drawFormField.getField());
        pictureField.setMustInput(drawFormField.isMustInput());
        pictureField.setName(new LocaleString(drawFormField.getName()));
        return pictureField;
    }

    /**
     * Along with key, must-input and name, a fixed text naming archive, document and image
     * extensions is set as the field's extend name.
     */
    private Field customAttachmentControlAp(DrawFormFieldDto drawFormField) {
        AttachmentField attachmentField = new AttachmentField();
        attachmentField.setKey(drawFormField.getField());
        attachmentField.setMustInput(drawFormField.isMustInput());
        attachmentField.setName(new LocaleString(drawFormField.getName()));
        attachmentField.setExtendName("rar、zip、doc、docx、pdf、jpg、png……");
        return attachmentField;
    }

    /**
     * Builds an OrgField carrying key, must-input and display name.
     */
    private Field customOrgControlAp(DrawFormFieldDto drawFormField) {
        OrgField orgField = new OrgField();
        orgField.setKey(drawFormField.getField());
        orgField.setMustInput(drawFormField.isMustInput());
        orgField.setName(new LocaleString(drawFormField.getName()));
        return orgField;
    }

    /**
     * Sets key and display name only; the DTO's must-input flag is not applied to this field type.
     */
    private Field customDateTimeControlAp(DrawFormFieldDto drawFormField) {
        DateTimeField dateTimeField = new DateTimeField();
        dateTimeField.setKey(drawFormField.getField());
        dateTimeField.setName(new LocaleString(drawFormField.getName()));
        return dateTimeField;
    }

    /**
     * Key, display name and the DTO's combo items are set; must-input is not copied.
     */
    private Field customMulComboControlAp(DrawFormFieldDto drawFormField) {
        MulComboField mulComboField = new MulComboField();
        mulComboField.setKey(drawFormField.getField());
        mulComboField.setName(new LocaleString(drawFormField.getName()));
        mulComboField.setItems(drawFormField.getComboItemList());
        return mulComboField;
    }

    /**
     * Sets key and display name only.
     */
    private Field customUserControlAp(DrawFormFieldDto drawFormField) {
        UserField userField = new UserField();
        userField.setKey(drawFormField.getField());
        userField.setName(new LocaleString(drawFormField.getName()));
        return userField;
    }

    /**
     * Only the key is set; no name, must-input or style comes from the DTO.
     */
    private Field customIconControlAp(DrawFormFieldDto drawFormField) {
        IconField iconField = new IconField();
        iconField.setKey(drawFormField.getField());
        return iconField;
    }
}
