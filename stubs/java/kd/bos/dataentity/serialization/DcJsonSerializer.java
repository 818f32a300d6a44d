// Stand-in of the platform's data entity JSON serializer, through fastjson: a value equal to its
// property's default is left out; references are written as their pk, and complex values
// (entries, multi-references) only when asked.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DcJsonSerializer {

    private final DynamicObjectSerializationBinder binder;
    private boolean serializeComplexProperty = true;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    public void setSerializeComplexProperty(boolean serializeComplexProperty) {
        this.serializeComplexProperty = serializeComplexProperty;
    }

    public String serializeToString(Object entity, Object option) {
        DynamicObject data = (DynamicObject) entity;
        DynamicObject defaults = new DynamicObject(binder.getType());
        Map<String, Object> json = new LinkedHashMap<>();
        for (IDataEntityProperty property : binder.getType().getProperties()) {
            Object value = data.get(property.getName());
            if (value instanceof Collection && (!serializeComplexProperty || ((Collection<?>) value).isEmpty())
                || Objects.equals(value, defaults.get(property.getName()))) {
                continue;
            }
            json.put(property.getName(), plain(value));
        }
        return JSON.toJSONString(json);
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof LocaleString) {
            return new LinkedHashMap<>((LocaleString) value);
        }
        if (value instanceof Collection) {
            List<Object> items = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                items.add(plain(item));
            }
            return items;
        }
        return value;
    }
}
