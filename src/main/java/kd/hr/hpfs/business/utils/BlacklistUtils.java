/*
 * Helpers behind the blacklist: form opening, ID-card and phone checks, duplicate lookups by name
 * plus card or contact, and gathering employee data as blacklist field maps. They also turn those
 * maps into hpfs_blacklist records, save them and write one hpfs_blacklistlog entry per add,
 * remove or update. Lookups return small id and name maps built by briefMap, and update logs
 * serialize before and after snapshots made by imageMap. All methods are static and share one
 * hpfs_blacklist helper.
 */
package kd.hr.hpfs.business.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.common.enums.BlackListLogEnum;

/**
 * 黑名单工具类：证件号码和电话的校验、黑名单排重查询、员工信息查询、黑名单的组装保存、操作日志及表单打开参数。
 */
public class BlacklistUtils {

    /**
     * Used only when saving an operation log fails.
     */
    private static final Log LOGGER = LogFactory.getLog(BlacklistUtils.class);

    /**
     * Shared by the lookups, record assembly and saving, so all work on the same entity.
     */
    private static final HRBaseServiceHelper BLACKLIST_HELPER = new HRBaseServiceHelper("hpfs_blacklist");

    // 身份证前17位的加权因子及校验码
    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    /**
     * Indexed by the weighted sum modulo 11 to give the expected 18th character.
     */
    private static final String ID_CHECK_CODES = "10X98765432";
    /**
     * Seventeen digits, then a digit or X; numbers are upper-cased first, so a trailing lower-case
     * x also matches.
     */
    private static final Pattern ID_PATTERN = Pattern.compile("^\\d{17}[\\dX]$");
    // 中国大陆手机号（区号+86或无区号）；其他区号的号码
    private static final Pattern CN_MOBILE = Pattern.compile("^(\\+86-)?1[3-9]\\d{9}$");
    /**
     * A plus, a 1 to 4 digit area code, a hyphen, then 4 to 15 digits, e.g. +44-2071234567.
     */
    private static final Pattern OTHER_PHONE = Pattern.compile("^\\+\\d{1,4}-\\d{4,15}$");

    /**
     * 组装打开表单的参数；targetKey 为空时不指定容器。
     */
    public static FormShowParameter showFormParam(ShowType showType, String formId,
                                                  Map<String, Object> customParams, String targetKey) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.getOpenStyle().setShowType(showType);
        // With no key given, the target container is left unset.
        if (HRStringUtils.isNotEmpty(targetKey)) {
            formShowParameter.getOpenStyle().setTargetKey(targetKey);
        }
        formShowParameter.setCustomParams(customParams);
        return formShowParameter;
    }

    /**
     * 带关闭回调打开表单。
     */
    public static void showForm(FormShowParameter formShowParameter, IFormView view, CloseCallBack closeCallBack) {
        // The callback is attached before showing so that the opened form reports back to it on
        // close.
        formShowParameter.setCloseCallBack(closeCallBack);
        view.showForm(formShowParameter);
    }

    /**
     * 校验身份证号码：国家为中国大陆（CN01）时须为18位，出生日期有效、校验码正确；
     * 传入出生日期时须与号码中的一致。其他国家不校验。
     */
    public static boolean validateIdentityCardNo(Date birthday, String countryNumber, String cardNo) {
        // Any other country code, including null, passes unchecked.
        if (!"CN01".equals(countryNumber)) {
            return true;
        }
        // A null number becomes empty and then fails the pattern.
        String number = cardNo == null ? "" : cardNo.toUpperCase();
        if (!ID_PATTERN.matcher(number).matches()) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        // Strict parsing rejects dates such as 20230230 instead of rolling them into March.
        format.setLenient(false);
        try {
            // Characters 6 to 13 hold the birth date as yyyyMMdd.
            format.parse(number.substring(6, 14));
        } catch (ParseException e) {
            return false;
        }
        // A given birthday must format to the same eight digits; a null birthday skips this check.
        if (birthday != null && !format.format(birthday).equals(number.substring(6, 14))) {
            return false;
        }
        int sum = 0;
        // Weights the first 17 digits. For example, a sum of 200 gives 200 % 11 = 2, so the last
        // character must be X.
        for (int i = 0; i < ID_WEIGHTS.length; i++) {
            sum += (number.charAt(i) - '0') * ID_WEIGHTS[i];
        }
        return ID_CHECK_CODES.charAt(sum % 11) == number.charAt(17);
    }

    /**
     * 校验联系电话（区号-号码）：为空不校验；中国大陆为11位手机号，其他区号为4到15位数字。
     */
    public static boolean validatePhoneFormate(String phone) {
        // A null or empty phone is accepted, since the phone is optional.
        if (HRStringUtils.isEmpty(phone)) {
            return true;
        }
        // A leading plus other than +86- selects the foreign pattern. Everything else must be a
        // mainland mobile, e.g. 13912345678 or +86-13912345678, so a bare 020-1234567 fails.
        return phone.startsWith("+") && !phone.startsWith("+86-") ? OTHER_PHONE.matcher(phone).matches()
                : CN_MOBILE.matcher(phone).matches();
    }

    /**
     * 按姓名和同一行的证件类型、证件号码查询黑名单。
     */
    public static List<Map<String, Object>> queryBlackListByCardInfo(String name, long cardTypeId, String cardNumber) {
        List<Map<String, Object>> result = new ArrayList<>();
        // Filters by name only. Card rows are compared in memory so that type and number must
        // match on the same entry row.
        DynamicObject[] blackLists = BLACKLIST_HELPER.query("id,name,entryentity.cardtype,entryentity.cardnumber",
                new QFilter[]{new QFilter("name", "=", name)});
        for (DynamicObject blackList : blackLists) {
            for (DynamicObject card : blackList.getDynamicObjectCollection("entryentity")) {
                // Compares the type id as a long and the number with HRStringUtils.equals.
                if (card.getLong("cardtype.id") == cardTypeId && HRStringUtils.equals(card.getString("cardnumber"), cardNumber)) {
                    result.add(briefMap(blackList));
                    // Stops at the first matching row, so each blacklist record is added at most
                    // once.
                    break;
                }
            }
        }
        return result;
    }

    /**
     * 按姓名和联系方式（phone 或 email 字段）查询黑名单；联系方式为空时不查。
     */
    public static List<Map<String, Object>> queryBlackListByContactNum(String name, String contactField, String contactNum) {
        List<Map<String, Object>> result = new ArrayList<>();
        // An empty contact value returns the empty list without querying.
        if (HRStringUtils.isEmpty(contactNum)) {
            return result;
        }
        // contactField serves both as the selected field and as the filter field, so it must be a
        // blacklist property such as phone or email.
        DynamicObject[] blackLists = BLACKLIST_HELPER.query("id,name," + contactField,
                new QFilter[]{new QFilter("name", "=", name), new QFilter(contactField, "=", contactNum)});
        for (DynamicObject blackList : blackLists) {
            result.add(briefMap(blackList));
        }
        return result;
    }

    /**
     * 按员工ID查询人员信息，返回 员工ID字符串 -> 黑名单字段值 的映射（姓名、工号、性别、民族、头像、电话、邮箱、行政组织、证件行）。
     */
    public static Map<String, Object> queryOutEmpInfoByEmpId(List<Long> empIds) {
        Map<String, Object> result = new HashMap<>();
        // Loads employee records by primary key; empIds must not be null.
        DynamicObject[] employees = new HRBaseServiceHelper("hrpi_employee").loadDynamicObjectArray(empIds.toArray());
        for (DynamicObject employee : employees) {
            DynamicObject person = employee.getDynamicObject("person");
            Map<String, Object> info = new HashMap<>();
            // Keys are named after blacklist fields, so assembleBlackListDy can copy these maps
            // straight into records.
            info.put("employee", employee.getPkValue());
            info.put("empnumber", employee.getString("empnumber"));
            // Without a person, the name, contact, picture and card entries are all left out.
            if (person != null) {
                info.put("name", person.getString("name"));
                info.put("gender", person.getDynamicObject("gender"));
                info.put("nation", person.getDynamicObject("folk"));
                info.put("emppicture", person.getString("headsculpture"));
                info.put("phone", person.getString("phone"));
                info.put("email", person.getString("peremail"));
                // 证件信息
                List<Map<String, Object>> cards = new ArrayList<>();
                // Runs one query per person. Each credential becomes a map keyed like the
                // blacklist entryentity row fields.
                for (DynamicObject cre : new HRBaseServiceHelper("hrpi_percre")
                        .query(new QFilter("person", "=", person.getPkValue()).toArray())) {
                    Map<String, Object> card = new HashMap<>();
                    card.put("cardtype", cre.getDynamicObject("credentialstype"));
                    card.put("cardnumber", cre.getString("number"));
                    card.put("ismaincard", cre.getBoolean("ismajor"));
                    cards.add(card);
                }
                info.put("entryentity", cards);
            }
            // 所属行政组织
            DynamicObject depEmp = new HRBaseServiceHelper("hrpi_depemp")
                    .loadDynamicObject(new QFilter("employee", "=", employee.getPkValue()).toArray());
            // When no depemp record is found, adminororg is left out.
            if (depEmp != null) {
                info.put("adminororg", depEmp.getString("adminorg.name"));
            }
            // Keyed by the primary key's string form, e.g. 1001L becomes "1001".
            result.put(String.valueOf(employee.getPkValue()), info);
        }
        return result;
    }

    /**
     * 由字段值映射组装黑名单数据，黑名单上没有的键忽略。
     */
    public static List<DynamicObject> assembleBlackListDy(List<Map<String, Object>> mapList) {
        List<DynamicObject> blackListDys = new ArrayList<>(mapList.size());
        for (Map<String, Object> map : mapList) {
            // Each map yields a new blank record. Keys that are not blacklist properties are
            // skipped instead of being set.
            DynamicObject blackList = BLACKLIST_HELPER.generateEmptyDynamicObject();
            map.forEach((key, value) -> {
                if (blackList.containsProperty(key)) {
                    blackList.set(key, value);
                }
            });
            blackListDys.add(blackList);
        }
        return blackListDys;
    }

    /**
     * Saves every record passed in through the shared helper; a list from assembleBlackListDy must
     * be converted to an array first.
     */
    public static void saveBlackList(DynamicObject[] blackListDys) {
        BLACKLIST_HELPER.save(blackListDys);
    }

    /**
     * 记录黑名单操作日志：1 添加、2 移除、3 修改。移除时原因取自移除弹窗的数据 otherDy，
     * 修改时 otherDy 为修改前的数据。返回 success 及失败时的 message。
     */
    public static Map<String, Object> saveBlacklistOperationLog(String operation, DynamicObject blackList,
                                                                DynamicObject otherDy) {
        Map<String, Object> result = new HashMap<>();
        // Any failure is caught, logged and reported as success false with the message, so callers
        // must check the map rather than expect an exception.
        try {
            HRBaseServiceHelper logHelper = new HRBaseServiceHelper("hpfs_blacklistlog");
            DynamicObject log = logHelper.generateEmptyDynamicObject();
            // The log keeps the blacklist key and a copy of its identity fields.
            log.set("blacklist", blackList.getPkValue());
            log.set("name", blackList.getString("name"));
            log.set("empnumber", blackList.getString("empnumber"));
            log.set("issysperson", blackList.getBoolean("issysperson"));
            log.set("employee", blackList.getDynamicObject("employee"));
            log.set("operation", operation);
            // Operation 2 reads the reason from otherDy, so otherDy must be non-null for removals.
            // Other operations read it from the blacklist record itself.
            if (BlackListLogEnum.REMOVE.getValue().equals(operation)) {
                log.set("reason", otherDy.getDynamicObject("rmreason"));
                log.set("reasondetail", otherDy.getString("rmreasondetail"));
            } else {
                log.set("reason", blackList.getDynamicObject("toreason"));
                log.set("reasondetail", blackList.getString("reasondetail"));
            }
            // Only operation 3 stores snapshots, with otherDy as the before data and blackList as
            // the after data.
            if (BlackListLogEnum.UPDATE.getValue().equals(operation)) {
                log.set("beforedata", SerializationUtils.toJsonString(imageMap(otherDy)));
                log.set("afterdata", SerializationUtils.toJsonString(imageMap(blackList)));
            }
            // The operator is the current request's user, and the time is when the log is built.
            log.set("operator", RequestContext.get().getCurrUserId());
            log.set("operatetime", new Date());
            logHelper.saveOne(log);
            result.put("success", Boolean.TRUE);
        } catch (Exception ex) {
            LOGGER.error("fail.to.save.blacklistlog", ex);
            result.put("success", Boolean.FALSE);
            result.put("message", ex.getMessage());
        }
        return result;
    }

    /**
     * Only id and name, enough for callers to report a duplicate.
     */
    private static Map<String, Object> briefMap(DynamicObject blackList) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", blackList.getPkValue());
        map.put("name", blackList.getString("name"));
        return map;
    }

    /**
     * 数据快照：基础资料取主键，多语言取当前语言文本，分录逐行展开。
     */
    private static Map<String, Object> imageMap(DynamicObject dy) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Walks every property of the record's entity type, in its declared order, because the map
        // is a LinkedHashMap.
        for (IDataEntityProperty property : dy.getDataEntityType().getProperties()) {
            Object value = dy.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                ((DynamicObjectCollection) value).forEach(row -> rows.add(imageMap(row)));
                value = rows;
            } else if (value instanceof DynamicObject) {
                // Base-data values are reduced to their primary key so the JSON stays flat.
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof LocaleString) {
                // Multilingual text keeps only the value for the current language.
                value = ((LocaleString) value).getLocaleValue();
            }
            map.put(property.getName(), value);
        }
        return map;
    }
}
