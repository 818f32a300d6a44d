/*
 * Fills a person change bill from an HR file. First it adds one row to each empty person, employee
 * and depemp entry, before side then after side. Next it copies the first row of each of those
 * entries into main bill fields. Finally, using the ids now on the main bill, it fills other empty
 * entries from the target entities of the change action's mapping. Further helpers set the change
 * type default, effective date and business status on entry rows, finding fields by their name
 * suffix. Entry field names have a four-character prefix such as "b_e_", and the rest of the name
 * is the source field.
 */
package kd.sdk.hr.hpfs.utils;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.common.bean.ChgActionMappedBean;
import kd.sdk.hr.common.helper.HpfsMetaDataServiceHelper;
import kd.sdk.hr.hpfs.business.mservice.helper.HPFSNewChgHelper;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgModeEnum;
import kd.sdk.hr.hpfs.common.constants.PerChgNewBillTplConstants;

/**
 * 异动新单据工具
 * 分录字段命名：变动前后（b/a）_ 对象 _ 来源字段，如 b_e_laborreltype 取员工的 laborreltype；
 * 主表三人模型字段在分录字段前加 b，如 bb_e_enddate。
 */
public class PerChgNewBillUtils implements PerChgNewBillTplConstants {

    /**
     * Main bill fields holding the person, employee and depemp ids, before side (bb_) then after
     * side (ba_).
     */
    private static final String[] THREE_PERSON_IDS = {"bb_p_tid", "bb_e_tid", "bb_d_tid", "ba_p_tid", "ba_e_tid", "ba_d_tid"};

    /**
     * 人事业务档案变更：更换档案时清空分录；空的三人模型分录按档案的人员、员工、任职填充，再带出主表字段和扩展分录
     */
    public static void changeErManFile(DynamicObject mainBillDy, IFormView view, DynamicObject erManFileDy, Object oldErManFileDy) {
        DataEntityPropertyCollection properties = mainBillDy.getDataEntityType().getProperties();
        // Only when an earlier file was set are all entries whose names start with "entry_"
        // cleared. On a first selection, rows already entered are kept.
        if (oldErManFileDy != null) {
            getEntryList(properties, "entry_").forEach(entry -> mainBillDy.getDynamicObjectCollection(entry).clear());
        }
        for (String entry : THREE_PERSON_ORDERS) {
            // Skips entries this bill type lacks and entries that already have rows, so existing
            // rows are never duplicated.
            if (!properties.containsKey(entry) || !mainBillDy.getDynamicObjectCollection(entry).isEmpty()) {
                continue;
            }
            // 分录名最后一段即档案上的对象字段：person、employee、depemp
            DynamicObject sourceDy = erManFileDy.getDynamicObject(entry.substring(entry.lastIndexOf('_') + 1));
            if (sourceDy != null) {
                // An empty id map leaves the _pid, _eid and _did columns unset. Only _tid and
                // same-named fields are filled.
                fillRow(mainBillDy.getDynamicObjectCollection(entry).addNew(), sourceDy, Collections.emptyMap());
            }
        }
        // Order matters: setExtUtilsEntryData reads the bb_/ba_ ids that setBillFieldByEntryField
        // has just copied from the entries.
        setBillFieldByEntryField(mainBillDy, view);
        setExtUtilsEntryData(mainBillDy, view);
        // The view may be null when the bill is filled without a form, in which case only the data
        // object changes.
        if (view != null) {
            view.updateView();
        }
    }

    /**
     * 三人模型分录首行带出主表三人模型字段（bb_/ba_）和基础字段（b_）
     */
    public static void setBillFieldByEntryField(DynamicObject mainBillDy, IFormView view) {
        DataEntityPropertyCollection properties = mainBillDy.getDataEntityType().getProperties();
        for (String entry : THREE_PERSON_ORDERS) {
            if (!properties.containsKey(entry) || mainBillDy.getDynamicObjectCollection(entry).isEmpty()) {
                continue;
            }
            // Only the first row of each entry is used.
            DynamicObject rowDy = mainBillDy.getDynamicObjectCollection(entry).get(0);
            for (IDataEntityProperty property : rowDy.getDataEntityType().getProperties()) {
                String name = property.getName();
                // Names of four characters or fewer have no source part after the prefix.
                if (name.length() <= 4) {
                    continue;
                }
                // For example, row field "b_e_enddate" sets main field "bb_e_enddate", and
                // "b_p_tid" sets "bb_p_tid".
                if (properties.containsKey("b" + name)) {
                    mainBillDy.set("b" + name, rowDy.get(name));
                }
                // For example, "b_p_name" gives "b_name". The name must start with "b_", so only
                // before-side rows set these basic fields.
                String billField = "b_" + name.substring(4);
                if (name.startsWith("b_") && BILL_FIELDS.contains(billField) && properties.containsKey(billField)) {
                    mainBillDy.set(billField, rowDy.get(name));
                }
            }
        }
    }

    /**
     * 扩展分录（映射到其他实体的分录）为空时，按变动操作的映射方案从目标实体取该人员的数据
     */
    public static void setExtUtilsEntryData(DynamicObject mainBillDy, IFormView view) {
        DataEntityPropertyCollection properties = mainBillDy.getDataEntityType().getProperties();
        long chgActionId = mainBillDy.getLong("affaction.id");
        // Without a change action there is no mapping to read.
        if (chgActionId == 0L) {
            return;
        }
        Map<String, Long> threePersonId = getThreePersonId(mainBillDy, view);
        // Only mapping rows whose source entity number is in this set are used.
        Set<String> entityNames = HpfsMetaDataServiceHelper.getAllParentAndSelfEntityName(mainBillDy.getDataEntityType().getName(), null);
        for (ChgActionMappedBean bean : HPFSNewChgHelper.queryMapped(Collections.singleton(chgActionId))) {
            if (!bean.isSuccess() || bean.getMappedDy() == null) {
                continue;
            }
            for (DynamicObject mappedRow : bean.getMappedDy().getDynamicObjectCollection("entryentity")) {
                String entry = mappedRow.getString("sourceentry");
                // Skips mapping rows with no source entry, the person, employee and depemp entries
                // (filled earlier), entries this bill lacks, and entries that already have rows.
                if (!entityNames.contains(mappedRow.getString("sourceentity.number")) || entry == null
                        || THREE_PERSON_ORDERS.contains(entry) || !properties.containsKey(entry)
                        || !mainBillDy.getDynamicObjectCollection(entry).isEmpty()) {
                    continue;
                }
                // 变动前分录取 bb_ 三人id，其余取 ba_
                String side = entry.startsWith("entry_b_") ? "bb_" : "ba_";
                Map<String, Long> ids = new HashMap<>(3);
                // A missing id defaults to 0, so with no person id the query below filters on
                // person = 0.
                ids.put("pid", threePersonId.getOrDefault(side + "p_tid", 0L));
                ids.put("eid", threePersonId.getOrDefault(side + "e_tid", 0L));
                ids.put("did", threePersonId.getOrDefault(side + "d_tid", 0L));
                // Every target record of that person becomes one new row of the entry.
                DynamicObject[] targetDys = new HRBaseServiceHelper(mappedRow.getString("targetentity.number"))
                        .query(new QFilter[]{new QFilter("person", "=", ids.get("pid"))});
                for (DynamicObject targetDy : targetDys) {
                    fillRow(mainBillDy.getDynamicObjectCollection(entry).addNew(), targetDy, ids);
                }
            }
        }
    }

    // 分录行取来源对象的同名字段，_tid 为来源id，_pid/_eid/_did 为三人id，变动模式不带出
    private static void fillRow(DynamicObject rowDy, DynamicObject sourceDy, Map<String, Long> ids) {
        for (IDataEntityProperty property : rowDy.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (name.length() <= 4) {
                continue;
            }
            // For example, "b_e_laborreltype" gives "laborreltype".
            String field = name.substring(4);
            if ("tid".equals(field)) {
                rowDy.set(name, sourceDy.getPkValue());
            } else if (ids.containsKey(field)) {
                rowDy.set(name, ids.get(field));
            } else if (!"chgtype".equals(field) && sourceDy.containsProperty(field)) {
                rowDy.set(name, sourceDy.get(field));
            }
        }
    }

    /**
     * 主表三人模型id
     */
    public static Map<String, Long> getThreePersonId(DynamicObject mainBillDy, IFormView view) {
        Map<String, Long> result = new HashMap<>(8);
        for (String field : THREE_PERSON_IDS) {
            // Zero ids and fields missing from this bill are left out of the map, so callers must
            // fall back on a default.
            if (mainBillDy.containsProperty(field) && mainBillDy.getLong(field) != 0L) {
                result.put(field, mainBillDy.getLong(field));
            }
        }
        return result;
    }

    /**
     * 变动前三人模型分录是否都为空
     */
    public static boolean threePersonIsEmpty(IFormView view, DynamicObject mainBillDy) {
        // An entry the bill does not have counts as empty, so a bill with none of these entries
        // returns true.
        return BEFORE_THREE_PERSON.stream().allMatch(entry -> !mainBillDy.containsProperty(entry)
                || mainBillDy.getDynamicObjectCollection(entry).isEmpty());
    }

    /**
     * 以前缀开头的分录
     */
    public static List<String> getEntryList(DataEntityPropertyCollection properties, String prefix) {
        // Keeps only entry properties, in the order of the property collection.
        return properties.stream().filter(property -> property instanceof EntryProp && property.getName().startsWith(prefix))
                .map(IDataEntityProperty::getName).collect(Collectors.toList());
    }

    /**
     * 有变动模式的分录行，生效日期取单据生效日期
     */
    public static void setEffectiveDateByChgType(DynamicObject mainBillDy, List<String> entries, IFormView view) {
        // Bills without a b_effectivedate field are left unchanged.
        if (!mainBillDy.containsProperty("b_effectivedate")) {
            return;
        }
        Date effectiveDate = mainBillDy.getDate("b_effectivedate");
        // The date is read once. If it is null, null is written into each matching row.
        forChangedRows(mainBillDy, entries, "_effectivedate", (rowDy, chgType) -> effectiveDate);
    }

    /**
     * 有变动模式的分录行，业务状态：失效为"0"，其余为"1"
     */
    public static void setBusinessStatusByChgType(DynamicObject mainBillDy, List<String> entries, IFormView view) {
        // For example, change mode "3" (invalidate) gives "0", while "1" or "2" gives "1".
        forChangedRows(mainBillDy, entries, "_businessstatus",
                (rowDy, chgType) -> ChgModeEnum.INVALID.getChgMode().equals(chgType) ? "0" : "1");
    }

    /**
     * 分录行变动模式为空时，默认为“新增”
     */
    public static void setChgTypeDefaultValue(DynamicObject mainBillDy, List<String> entries, IFormView view) {
        // The entries list is iterated directly, so unlike the two setters above it must not be
        // null.
        for (String entry : entries) {
            for (DynamicObject rowDy : mainBillDy.getDynamicObjectCollection(entry)) {
                String chgType = fieldEndsWith(rowDy, "_chgtype");
                // Only rows that have a change mode field and leave it empty are defaulted to "1".
                if (chgType != null && HRStringUtils.isEmpty(rowDy.getString(chgType))) {
                    rowDy.set(chgType, ChgModeEnum.ADD_NEW.getChgMode());
                }
            }
        }
    }

    /**
     * Applies value to each row of the given entries, or of all "entry_" entries when entries is
     * null. A row is skipped when it lacks a change mode field or a target field, or when its
     * change mode is empty. The function receives the row and its change mode code.
     */
    private static void forChangedRows(DynamicObject mainBillDy, List<String> entries, String suffix,
                                       java.util.function.BiFunction<DynamicObject, String, Object> value) {
        List<String> entryList = entries != null ? entries : getEntryList(mainBillDy.getDataEntityType().getProperties(), "entry_");
        for (String entry : entryList) {
            for (DynamicObject rowDy : mainBillDy.getDynamicObjectCollection(entry)) {
                String chgType = fieldEndsWith(rowDy, "_chgtype");
                String target = fieldEndsWith(rowDy, suffix);
                if (chgType != null && target != null && HRStringUtils.isNotEmpty(rowDy.getString(chgType))) {
                    rowDy.set(target, value.apply(rowDy, rowDy.getString(chgType)));
                }
            }
        }
    }

    /**
     * Returns the first property name ending in the suffix, in property order, or null if none
     * does. If several names match, the later ones are ignored.
     */
    private static String fieldEndsWith(DynamicObject rowDy, String suffix) {
        return rowDy.getDataEntityType().getProperties().stream().map(IDataEntityProperty::getName)
                .filter(name -> name.endsWith(suffix)).findFirst().orElse(null);
    }
}
