// Stand-in of the platform's data entity: values by property name, following its type's metadata.
package kd.bos.dataentity.entity;

import com.alibaba.fastjson.serializer.SerializeConfig;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty property : type.getProperties()) {
            Object defValue = ((FieldProp) property).getDefValue();
            // a field never set reads as its type's empty value: "" for text and combo, 0, false
            if (defValue == null && (property instanceof ComboProp
                || property instanceof TextProp && !(property instanceof MuliLangTextProp))) {
                defValue = "";
            }
            values.put(property.getName(), convert(property, defValue));
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getPkValue() {
        // The pk is always the "id" property here; the platform reads whichever property the type
        // marks as its primary key.
        return get("id");
    }

    public boolean containsProperty(String name) {
        return type.getProperties().containsKey(name);
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        if (name.endsWith("_id") && containsProperty(name.substring(0, name.length() - 3))) {
            DynamicObject ref = (DynamicObject) values.get(name.substring(0, name.length() - 3));
            return ref == null ? 0L : ref.getPkValue();
        }
        if (containsProperty(name)) {
            return null;
        }
        throw new IllegalArgumentException("no property " + name + " in " + type.getName());
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public void set(String name, Object value) {
        IDataEntityProperty property = type.getProperties().get(name);
        if (property == null && name.endsWith("_id")) {
            property = type.getProperties().get(name.substring(0, name.length() - 3));
        }
        if (property == null) {
            throw new IllegalArgumentException("no property " + name + " in " + type.getName());
        }
        values.put(property.getName(), convert(property, value));
        markSetById(property, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value instanceof LocaleString ? ((LocaleString) value).getLocaleValue()
            : String.valueOf(value);
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    private Object convert(IDataEntityProperty property, Object value) {
        if (property instanceof MulBasedataProp) {
            MulBasedataProp prop = (MulBasedataProp) property;
            MulBasedataDynamicObjectCollection rows =
                new MulBasedataDynamicObjectCollection(prop.getDynamicCollectionItemPropertyType(), this);
            Collection<?> items = value instanceof Object[] ? java.util.Arrays.asList((Object[]) value)
                : value instanceof Collection ? (Collection<?>) value : java.util.Collections.emptyList();
            for (Object item : items) {
                if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")) {
                    item = ((DynamicObject) item).get("fbasedataid");
                }
                rows.addNew().set("fbasedataid", item);
            }
            return rows;
        }
        if (property instanceof BasedataProp) {
            if (value == null || value instanceof DynamicObject || "".equals(value)
                || value instanceof Number && ((Number) value).longValue() == 0L) {
                return value instanceof Number || "".equals(value) ? null : value;
            }
            return Store.loadRef(((BasedataProp) property).getBaseEntityId(), value);
        }
        if (property instanceof EntryProp) {
            DynamicObjectCollection rows = new DynamicObjectCollection(((EntryProp) property).getItemType(), this);
            if (value instanceof Collection) {
                for (Object row : (Collection<?>) value) {
                    rows.add(row instanceof DynamicObject ? (DynamicObject) row
                        : Store.fromRow(rows.getDynamicObjectType(), (Map<?, ?>) row));
                }
            }
            return rows;
        }
        if (property instanceof MuliLangTextProp) {
            OrmLocaleValue text = new OrmLocaleValue();
            if (value instanceof Map) {
                ((Map<?, ?>) value).forEach((k, v) -> text.put(String.valueOf(k), v == null ? null : String.valueOf(v)));
            } else if (value != null) {
                text.setLocaleValue(String.valueOf(value));
            }
            return text;
        }
        if (property instanceof BooleanProp) {
            return toBoolean(value);
        }
        if (property instanceof IntegerProp) {
            return (int) toLong(value);
        }
        if (property instanceof LongProp) {
            return toLong(value);
        }
        if (property instanceof DecimalProp) {
            return value == null || "".equals(value) ? BigDecimal.ZERO : new BigDecimal(String.valueOf(value));
        }
        if (property instanceof DateProp) {
            return toDate(value);
        }
        return value instanceof Number || value instanceof Boolean ? String.valueOf(value) : value;
    }

    private static long toLong(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || "".equals(value) ? 0L : Long.parseLong(String.valueOf(value));
    }

    private static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(String.valueOf(value)) || "true".equals(String.valueOf(value)));
    }

    private static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = String.valueOf(value);
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    static {
        SerializeConfig.getGlobalInstance().put(DynamicObject.class,
            (serializer, object, fieldName, fieldType, features) -> serializer.write(((DynamicObject) object).toJsonMap()));
    }

    /** Basedata that a plug-in set by id on a stored row: JSON writes the id, as the platform does. */
    private final java.util.Set<String> setById = new java.util.HashSet<>();

    private void markSetById(IDataEntityProperty property, Object value) {
        if (property instanceof BasedataProp && !(property instanceof MulBasedataProp) && state.getFromDatabase()
            && value != null && !(value instanceof DynamicObject)) {
            setById.add(property.getName());
        } else {
            setById.remove(property.getName());
        }
    }

    /** The values by property name, as the platform's JSON serialization writes them. */
    private Map<String, Object> toJsonMap() {
        Map<String, Object> map = new java.util.LinkedHashMap<>();
        for (IDataEntityProperty property : type.getProperties()) {
            Object value = values.get(property.getName());
            map.put(property.getName(), setById.contains(property.getName()) && value != null ? ((DynamicObject) value).getPkValue() : value);
        }
        return map;
    }
}
