/*
 * Fills a list page of data entities with a computed display name for each row. It also publishes,
 * into the parent page's cache, the row data the parent needs once a row is picked. Its data
 * provider first checks that a parent view exists. It then loads the page rows and adds a
 * transient "name" text property to the row type. For each row it resolves the display name from
 * the entity metadata, whether the row is the main entity, a direct entry or a nested entry.
 * Finally it replaces the "entityList" cache entry with one map per resolved row.
 */
package kd.hr.hpfs.formplugin.fieldmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 数据实体信息列表
 */
public class HpfsEntityInfoList extends AbstractListPlugin {

    private static final Log LOG = LogFactory.getLog(HpfsEntityInfoList.class);

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The anonymous provider replaces the default one, so every page fetch runs the name
        // resolution below.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // The parent view is needed because the results are written into its cache, so the
                // fetch stops with an error notice when the parent is gone.
                if (HpfsEntityInfoList.this.getView() == null
                        || HpfsEntityInfoList.this.getView().getParentView() == null) {
                    HpfsEntityInfoList.this.getView().showErrorNotification(
                            ResManager.loadKDString("父界面不存在，请关闭子页面后刷新重试。", "HpfsEntityInfoList_1",
                                    "hr-hpfs-formplugin"));
                    return null;
                }
                DynamicObjectCollection rows = super.getData(start, limit);
                // An empty page returns early, which also leaves any earlier "entityList" in the
                // parent cache untouched.
                if (rows.isEmpty()) {
                    return rows;
                }
                // The rowIndex passed by the opener is copied into every cached map so the parent
                // knows which of its rows to update.
                String rowIndex = (String) HpfsEntityInfoList.this.getView().getFormShowParameter()
                        .getCustomParam("rowIndex");
                HRPageCache pageCache = new HRPageCache(HpfsEntityInfoList.this.getView().getParentView());
                // The old list is removed before rebuilding, so the cache only reflects the
                // current page.
                pageCache.remove("entityList");
                TextProp nameProp = new TextProp();
                nameProp.setName("name");
                // Adding "name" to the first row's type lets row.set("name", ...) work on all
                // rows, which are expected to share that type.
                DataEntityPropertyCollection properties = rows.get(0).getDataEntityType().getProperties();
                properties.add(nameProp);
                List<Map<String, Map<String, String>>> entityList = new ArrayList<>(16);
                rows.forEach(row -> {
                    Map<String, String> entityNameMap = new HashMap<>(16);
                    Map<String, Map<String, String>> pkIdMap = new HashMap<>(16);
                    String mainEntityNumber = row.getString("fid");
                    String entryNumber = row.getString("entitykey");
                    IDataEntityType entityType = null;
                    // A row whose fid has no loadable metadata is skipped: it gets no name and no
                    // cache entry, so three rows with one failure yield two cached maps.
                    try {
                        entityType = new HRBaseServiceHelper(mainEntityNumber).generateEmptyDynamicObject().getDataEntityType();
                    } catch (Exception e) {
                        LOG.info("==meta form not is exsit==", e);
                        return;
                    }
                    String localeValue = "";
                    // When entitykey equals fid the row is the main entity itself, so the entity's
                    // own display name is used.
                    if (HRStringUtils.equals(entryNumber, mainEntityNumber)) {
                        localeValue = entityType.getDisplayName().getLocaleValue();
                    } else {
                        IDataEntityProperty entryProp = entityType.getProperties().get(entryNumber);
                        if (null != entryProp) {
                            localeValue = entryProp.getDisplayName().getLocaleValue();
                        } else {
                            // Not a top-level property, so the search continues inside entry
                            // types, falling back to an empty name.
                            localeValue = findEntryDisplayName(entryNumber, entityType);
                        }
                    }
                    row.set("name", localeValue);
                    entityNameMap.put("entitykey", row.getString("entitykey"));
                    entityNameMap.put("rowIndex", rowIndex);
                    entityNameMap.put("name", localeValue);
                    // Each cached element is a single-key map from the row's primary key as a
                    // string to its entitykey, rowIndex and name.
                    pkIdMap.put(String.valueOf(row.getPkValue()), entityNameMap);
                    entityList.add(pkIdMap);
                });
                pageCache.put("entityList", entityList);
                return rows;
            }

            // Searches entries depth-first in property order and returns the first display name
            // found at any nesting level.
            private String findEntryDisplayName(String entryNumber, IDataEntityType entityType) {
                for (IDataEntityProperty prop : entityType.getProperties()) {
                    if (prop instanceof EntryProp) {
                        IDataEntityType entryType = ((EntryProp) prop).getItemType();
                        IDataEntityProperty subEntryProperty = entryType.getProperties().get(entryNumber);
                        if (null != subEntryProperty) {
                            return subEntryProperty.getDisplayName().getLocaleValue();
                        }
                        // keep searching the remaining entries when this one has no match
                        String displayName = findEntryDisplayName(entryNumber, entryType);
                        if (displayName != null && !displayName.isEmpty()) {
                            return displayName;
                        }
                    }
                }
                // Returns an empty string rather than null, so callers and the recursion's isEmpty
                // check treat not-found uniformly.
                return "";
            }
        });
    }
}
