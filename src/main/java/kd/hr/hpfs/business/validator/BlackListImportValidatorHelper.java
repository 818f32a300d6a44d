/*
 * Checks one imported blacklist row and returns the concatenated messages of every failed rule, or
 * null when all pass. Each rule is checked independently, so one row can report several messages.
 * ID numbers and phones are checked by BlacklistUtils, keeping import and form rules the same.
 */
package kd.hr.hpfs.business.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.utils.BlacklistUtils;
import kd.hr.hpfs.common.constants.HPFSBlackListConstants;
import kd.hr.impt.common.plugin.ImportValidator;

/**
 * Import check of one external blacklist row, after the edit form's save checks: a complete main
 * card, a complete second card when one is given, no repeated card type, a valid mainland ID
 * number for card type 1010, and a phone built from area and number codes in a valid format.
 */
public class BlackListImportValidatorHelper implements ImportValidator {

    @Override
    public String validate(DynamicObject row) {
        List<String> errors = new ArrayList<>();
        Object mainCardType = row.get("maincardtype");
        Object otherCardType = row.get("cardtypeimport");
        // 主证件必须完整；其他证件填写时也必须完整；
        if (HRObjectUtils.isEmpty(mainCardType) || HRStringUtils.isEmpty(row.getString("maincardnumber"))
                || HRObjectUtils.isEmpty(otherCardType) != HRStringUtils.isEmpty(row.getString("cardnumberimport"))) {
            // Reached when the main type or number is missing, or when exactly one of the second
            // type and number is filled, because != is true only when their emptiness differs.
            errors.add(ResManager.loadKDString("请填写完整的证件类型和证件号码。", "BlackListImportValidatorHelper_0",
                    "hr-hpfs-business"));
        }
        // 证件类型不允许重复；
        Set<Long> cardTypes = new HashSet<>();
        // The main type id goes in first. add returns false when the second id equals it, e.g.
        // when both are 1010.
        cardTypes.add(row.getLong("maincardtype.id"));
        if (!HRObjectUtils.isEmpty(otherCardType) && !cardTypes.add(row.getLong("cardtypeimport.id"))) {
            errors.add(ResManager.loadKDString("证件类型不允许重复。", "BlackListImportValidatorHelper_1",
                    "hr-hpfs-business"));
        }
        // 身份证号码校验；
        if (!validIdentityCard(row, "maincardtype", "maincardnumber")
                || !validIdentityCard(row, "cardtypeimport", "cardnumberimport")) {
            // validIdentityCard passes any card type other than 1010, so only ID cards are checked
            // for format.
            errors.add(ResManager.loadKDString("身份证证件号码格式不正确，请检查。", "BlackListImportValidatorHelper_2",
                    "hr-hpfs-business"));
        }
        // 联系电话：区号和号码组装后校验格式；
        String locationCode = row.getString("locationcode");
        String phoneCode = row.getString("phonecode");
        // A missing area or number fails. An area without a leading plus gets one, e.g. 86 and
        // 13912345678 become +86-13912345678.
        if (HRStringUtils.isEmpty(locationCode) || HRStringUtils.isEmpty(phoneCode)
                || !BlacklistUtils.validatePhoneFormate((locationCode.startsWith("+") ? "" : "+") + locationCode
                + "-" + phoneCode)) {
            errors.add(ResManager.loadKDString("联系电话格式不正确，请检查。", "BlackListImportValidatorHelper_3",
                    "hr-hpfs-business"));
        }
        // Messages are joined with no separator, and null means the row passed.
        return errors.isEmpty() ? null : String.join("", errors);
    }

    private static boolean validIdentityCard(DynamicObject row, String typeField, String numberField) {
        // Passes a null birthday and CN01, so only the number itself is checked. The long type id
        // is boxed before equals, which then compares values.
        return !HPFSBlackListConstants.CARD_TYPE_1010.equals(row.getLong(typeField + ".id"))
                || BlacklistUtils.validateIdentityCardNo(null, "CN01", row.getString(numberField));
    }
}
