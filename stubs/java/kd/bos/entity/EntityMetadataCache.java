// Stand-in of the platform's metadata cache: entity types built from metadata/<id>.json.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import host.Metadata;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.TextProp;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public static synchronized MainEntityType getDataEntityType(String entityId) {
        MainEntityType type = TYPES.get(entityId);
        if (type == null) {
            JSONObject meta = Metadata.raw(entityId);
            type = new MainEntityType(entityId);
            type.setAlias(meta.getString("table") == null ? entityId : meta.getString("table"));
            type.setDisplayName(new LocaleString(meta.getString("name")));
            TYPES.put(entityId, type);
            addFields(type, meta.getJSONObject("fields"));
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields == null || !fields.containsKey("id")) {
            add(type, "id", "long");
        }
        if (fields != null) {
            fields.forEach((name, spec) -> add(type, name, spec));
        }
    }

    private static void add(DynamicObjectType type, String name, Object spec) {
        JSONObject field = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
        String kind = spec instanceof String ? (String) spec : field.getString("type");
        FieldProp property = create(kind, name, field);
        property.setName(name);
        property.setParent(type);
        property.setDisplayName(new LocaleString(field.getString("name") == null ? name : field.getString("name")));
        if (property instanceof MulBasedataProp) {
            ((MulBasedataProp) property).setBaseEntityId(field.getString("ref"));
        }
        property.setDefValue(field.get("default"));
        type.getProperties().add(property);
    }

    private static FieldProp create(String kind, String name, JSONObject field) {
        switch (kind) {
            case "text": return new TextProp();
            case "mulilang": return new MuliLangTextProp();
            case "boolean": return new BooleanProp();
            case "integer": return new IntegerProp();
            case "long": return new LongProp();
            case "bigint": return new BigIntProp();
            case "decimal": return new DecimalProp();
            case "date": return new DateProp();
            case "datetime": return new DateTimeProp();
            case "picture": return new PictureProp();
            case "admindivision": return new AdminDivisionProp();
            case "mulbasedata": return new MulBasedataProp();
            case "basedata": {
                BasedataProp basedata = new BasedataProp();
                basedata.setBaseEntityId(field.getString("ref"));
                return basedata;
            }
            case "combo":
            case "mulcombo": {
                ComboProp combo = "combo".equals(kind) ? new ComboProp() : new MulComboProp();
                JSONObject items = field.getJSONObject("items");
                if (items != null) {
                    items.forEach((value, text) -> combo.getComboItems()
                        .add(new ValueMapItem("", value, new LocaleString(String.valueOf(text)))));
                }
                return combo;
            }
            case "entry": {
                EntryProp entry = new EntryProp();
                EntryType itemType = new EntryType(name);
                entry.setItemType(itemType);
                addFields(itemType, field.getJSONObject("fields"));
                return entry;
            }
            default:
                throw new IllegalArgumentException("unknown field type " + kind + " of " + name);
        }
    }
}
