/*
 * Loads the main entity rows for the given primary keys and flattens each one into an ordered
 * column-to-value map. Each entry collection becomes a separate table, and every row in that table
 * carries its owner's primary key in a parentid column. The main table and all of its entry tables
 * share one list. The main table adds itself to that list first. Each entry table is created the
 * first time its entry name appears and is appended to the same list, so the list holds the main
 * table followed by its entry tables in the order they were first met. Base data values are
 * reduced to their primary keys, and locale strings to their locale value.
 */
package kd.sdk.hr.hpfs.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description 预置数据导出的表信息：一张表（主表或分录表）及其待插入的行
 */
public class InsertTableInfo {

    /**
     * DB route key of the main entity, passed unchanged to every entry table built from it.
     */
    private final String route;
    private final String tableName;
    /**
     * One LinkedHashMap per exported row. Insertion order fixes the column order of the generated
     * INSERT statement, starting with id and then parentid.
     */
    private final List<Map<String, Object>> rows = new ArrayList<>();
    /**
     * The same list instance is held by the main table and by every entry table created from it.
     */
    private final List<InsertTableInfo> allInseartTableInfos;

    /**
     * @param ids      主表主键
     * @param entryIds 分录主键，为空时导出全部分录行
     * @param type     实体
     */
    public InsertTableInfo(String[] ids, String[] entryIds, MainEntityType type) {
        this(type.getDBRouteKey(), type.getAlias(), new ArrayList<>());
        DynamicObject[] dyns = new HRBaseServiceHelper(type.getName()).loadDynamicObjectArray(ids);
        // A null entryIds exports every first-level entry row. An empty array filters out all of
        // them.
        List<String> entryIdList = entryIds == null ? null : Arrays.asList(entryIds);
        // Added before any row is read, so the main table comes ahead of every entry table in the
        // shared list.
        this.allInseartTableInfos.add(this);
        for (DynamicObject dyn : dyns) {
            // A null parent id means main rows get no parentid column.
            this.addRow(dyn, null, entryIdList);
        }
    }

    private InsertTableInfo(String route, String tableName, List<InsertTableInfo> allInseartTableInfos) {
        this.route = route;
        this.tableName = tableName;
        // 分录表与主表共用同一个表信息列表
        this.allInseartTableInfos = allInseartTableInfos;
    }

    /**
     * Builds one row and recurses into entry tables. The entryIdList filter applies only to this
     * row's own entries, because the nested calls pass null. As a result, entries of entries are
     * always exported in full.
     */
    private void addRow(DynamicObject dyn, Object parentId, List<String> entryIdList) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", dyn.getPkValue());
        if (parentId != null) {
            row.put("parentid", parentId);
        }
        for (IDataEntityProperty property : dyn.getDataEntityType().getProperties()) {
            String name = property.getName();
            Object value = dyn.get(name);
            if (property instanceof EntryProp) {
                // 分录另成一张表，主表仅第一层分录按分录主键过滤
                InsertTableInfo entryInfo = this.entryInfo(name);
                for (DynamicObject entryRow : (DynamicObjectCollection) value) {
                    if (entryIdList == null || entryIdList.contains(entryRow.getString("id"))) {
                        // The owner's primary key becomes the entry row's parentid.
                        entryInfo.addRow(entryRow, dyn.getPkValue(), null);
                    }
                }
                continue;
            }
            // Collection values that are not entry properties are left out of the row.
            if (value instanceof DynamicObjectCollection) {
                continue;
            } else if (property instanceof BasedataProp) {
                // An empty base data field stays null instead of being dereferenced.
                value = value == null ? null : ((DynamicObject) value).getPkValue();
            } else if (value instanceof LocaleString) {
                value = ((LocaleString) value).getLocaleValue();
            }
            // putIfAbsent keeps the id and parentid already placed in the row if the entity also
            // has properties with those names.
            row.putIfAbsent(name, value);
        }
        this.rows.add(row);
    }

    /**
     * Entry table names are the parent table name, an underscore, then the entry name. For
     * example, "t_bill" with entry "entry_b_person" gives "t_bill_entry_b_person". A nested entry
     * extends that name again.
     */
    private InsertTableInfo entryInfo(String entryName) {
        String entryTable = this.tableName + "_" + entryName;
        for (InsertTableInfo info : this.allInseartTableInfos) {
            if (info.tableName.equals(entryTable)) {
                return info;
            }
        }
        InsertTableInfo info = new InsertTableInfo(this.route, entryTable, this.allInseartTableInfos);
        this.allInseartTableInfos.add(info);
        return info;
    }

    public String getRoute() {
        return route;
    }

    public String getTableName() {
        return tableName;
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public List<InsertTableInfo> getAllInseartTableInfos() {
        return allInseartTableInfos;
    }

    /**
     * Appends to the shared list, so the tables also become visible through every entry table of
     * this one.
     */
    public void addToAllInseartTableInfos(List<InsertTableInfo> tableInfos) {
        this.allInseartTableInfos.addAll(tableInfos);
    }
}
