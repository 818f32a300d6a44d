// Host: the in-memory database behind the stand-in's ORM and service helpers, one table per
// entity (or per shared "table" of its metadata). Rows hold plain values, basedata as their pk.
package host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.ORM;

public final class Store {

    private static Map<String, LinkedHashMap<String, Map<String, Object>>> tables = new HashMap<>();
    private static int depth;

    private Store() {
    }

    public static void reset() {
        tables = new HashMap<>();
        loadedLinks = Collections.newSetFromMap(new IdentityHashMap<>());
    }

    /** Loads {"entity": [rows...]} as stored rows. */
    public static void loadData(String json) {
        JSONObject data = JSON.parseObject(json, Feature.OrderedField);
        data.forEach((entity, rows) -> {
            for (Object row : (Collection<?>) rows) {
                DynamicObject object = fromRow(EntityMetadataCache.getDataEntityType(entity), (Map<?, ?>) row);
                table(entity).put(key(object.getPkValue()), toRow(object));
            }
        });
    }

    public static DynamicObject load(String entity, Object pk) {
        Map<String, Object> row = table(entity).get(key(pk));
        return row == null ? null : fromRow(EntityMetadataCache.getDataEntityType(entity), row);
    }

    public static List<DynamicObject> loadAll(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> objects = new ArrayList<>();
        refs = new HashMap<>();
        try {
            for (Map<String, Object> row : new ArrayList<>(table(entity).values())) {
                objects.add(fromRow(type, row));
            }
        } finally {
            refs = null;
        }
        return objects;
    }

    /** Stores the object (a fresh id when it has none) and returns its pk. */
    public static Object save(DynamicObject object) {
        String entity = object.getDataEntityType().getName();
        // The host's "refuse" setting naming this entity makes the save throw, a test switch the
        // platform's store does not have.
        if (Host.running() != null && entity.equals(Host.running().setting("refuse"))) {
            throw new IllegalStateException("the store refuses to save " + entity);
        }
        assignIds(object);
        table(entity).put(key(object.getPkValue()), toRow(object));
        object.getDataEntityState().setFromDatabase(true);
        Journal.add("saved " + entity + " " + object.getPkValue());
        saveLinkedRows(object);
        return object.getPkValue();
    }

    public static boolean delete(String entity, Object pk) {
        if (Host.running() != null && entity.equals(Host.running().setting("refusedelete"))) {
            throw new IllegalStateException("the store refuses to delete from " + entity);
        }
        boolean deleted = table(entity).remove(key(pk)) != null;
        if (deleted) {
            Journal.add("deleted " + entity + " " + pk);
        }
        return deleted;
    }

    /** The referenced row, or (when it is not stored, or too deep) an object holding only its pk. */
    public static DynamicObject loadRef(String entity, Object pk) {
        if (depth == 0 && refs != null) {
            Map<String, DynamicObject> batch = refs;
            String shared = entity + "#" + key(pk);
            if (!batch.containsKey(shared)) {
                refs = null;
                try {
                    batch.put(shared, loadRef(entity, pk));
                } finally {
                    refs = batch;
                }
            }
            return batch.get(shared);
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if (depth < 4) {
            depth++;
            try {
                DynamicObject ref = load(entity, pk);
                if (ref != null) {
                    return ref;
                }
            } finally {
                depth--;
            }
        }
        DynamicObject ref = new DynamicObject(type);
        ref.set("id", pk);
        return ref;
    }

    public static DynamicObject fromRow(DynamicObjectType type, Map<?, ?> row) {
        DynamicObject object = new DynamicObject(type);
        for (IDataEntityProperty property : type.getProperties()) {
            if (row.containsKey(property.getName())) {
                object.set(property.getName(), row.get(property.getName()));
            }
        }
        linkEntries(object);
        object.getDataEntityState().setFromDatabase(true);
        return object;
    }

    /** Copies of every table, for a transaction to restore on rollback. */
    public static Object snapshot() {
        Map<String, LinkedHashMap<String, Map<String, Object>>> copy = new HashMap<>();
        tables.forEach((name, rows) -> copy.put(name, new LinkedHashMap<>(rows)));
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static void restore(Object snapshot) {
        tables = (Map<String, LinkedHashMap<String, Map<String, Object>>>) snapshot;
    }

    static Collection<Map<String, Object>> rows(String entity) {
        return table(entity).values();
    }

    private static LinkedHashMap<String, Map<String, Object>> table(String entity) {
        return tables.computeIfAbsent(EntityMetadataCache.getDataEntityType(entity).getAlias(),
            name -> new LinkedHashMap<>());
    }

    private static String key(Object pk) {
        return String.valueOf(pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk);
    }

    private static void assignIds(DynamicObject object) {
        Object pk = object.getPkValue();
        if (pk == null || "".equals(pk) || pk instanceof Number && ((Number) pk).longValue() == 0L) {
            object.set("id", ORM.create().genLongId(object.getDataEntityType().getName()));
        }
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            if (property instanceof EntryProp) {
                for (DynamicObject row : object.getDynamicObjectCollection(property.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    private static Map<String, Object> toRow(DynamicObject object) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            if (unstored(object.getDataEntityType(), property)) {
                continue;
            }
            Object value = object.get(property.getName());
            if (property instanceof MulBasedataProp || property instanceof EntryProp) {
                List<Object> items = new ArrayList<>();
                for (DynamicObject item : (DynamicObjectCollection) value) {
                    items.add(property instanceof EntryProp ? toRow(item) : item.get("fbasedataid_id"));
                }
                value = items;
            } else if (property instanceof BasedataProp) {
                value = value == null ? null : ((DynamicObject) value).getPkValue();
            } else if (value instanceof LocaleString) {
                value = new HashMap<>((LocaleString) value);
            }
            row.put(property.getName(), value);
        }
        return row;
    }

    /** Referenced rows shared by the rows of one load (the platform loads each reference once). */
    private static Map<String, DynamicObject> refs;

    /** The metadata of a main entity's field, when it is an object. */
    private static JSONObject spec(DynamicObjectType type, IDataEntityProperty property) {
        if (!(type instanceof MainEntityType) || !Metadata.exists(type.getName())) {
            return null;
        }
        Object spec = Metadata.raw(type.getName()).getJSONObject("fields").get(property.getName());
        return spec instanceof JSONObject ? (JSONObject) spec : null;
    }

    /** A field or entry not stored in its object's row: "stored": false, or the rows of another "entity". */
    private static boolean unstored(DynamicObjectType type, IDataEntityProperty property) {
        JSONObject spec = spec(type, property);
        return spec != null && (Boolean.FALSE.equals(spec.getBoolean("stored")) || spec.containsKey("entity"));
    }

    /** The entries that linkEntries filled, as loaded (an entry set anew on the object is not one). */
    private static Set<Object> loadedLinks = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Writes the rows of each entry that holds the rows of another "entity" onto that entity's rows,
     * "parent" set to this object's pk, when the entry was set on the object (or the object is new);
     * the entity's fields that the entry does not declare keep their stored values. Rows as loaded,
     * and rows that are not in the entry, are left to the entity's own saves.
     */
    private static void saveLinkedRows(DynamicObject object) {
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            JSONObject spec = spec(object.getDataEntityType(), property);
            if (spec == null || !spec.containsKey("entity")
                || loadedLinks.contains(object.getDynamicObjectCollection(property.getName()))) {
                continue;
            }
            String entity = spec.getString("entity");
            for (DynamicObject item : object.getDynamicObjectCollection(property.getName())) {
                Map<String, Object> row = new LinkedHashMap<>();
                Map<String, Object> stored = table(entity).get(key(item.getPkValue()));
                if (stored != null) {
                    row.putAll(stored);
                }
                row.putAll(toRow(item));
                row.put(spec.getString("parent"), object.getPkValue());
                table(entity).put(key(item.getPkValue()), toRow(fromRow(EntityMetadataCache.getDataEntityType(entity), row)));
                Journal.add("saved " + entity + " " + item.getPkValue());
            }
        }
    }

    /** Fills each entry that holds the rows of another "entity" whose "parent" field is this object's pk. */
    private static void linkEntries(DynamicObject object) {
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            JSONObject spec = spec(object.getDataEntityType(), property);
            if (spec == null || !spec.containsKey("entity")) {
                continue;
            }
            DynamicObjectCollection rows = object.getDynamicObjectCollection(property.getName());
            Map<String, DynamicObject> outer = refs;
            refs = outer == null ? new HashMap<>() : outer;
            try {
                for (Map<String, Object> row : new ArrayList<>(table(spec.getString("entity")).values())) {
                    if (key(row.get(spec.getString("parent"))).equals(key(object.getPkValue()))) {
                        rows.add(fromRow(rows.getDynamicObjectType(), row));
                    }
                }
                loadedLinks.add(rows);
            } finally {
                refs = outer;
            }
        }
    }
}
