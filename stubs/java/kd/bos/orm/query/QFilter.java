// Stand-in of the platform's query filter: property, compare operator and value, with and/or
// nests kept in place; it really filters rows and serializes to JSON and back.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;

public class QFilter implements Serializable {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** Whether the row passes: the nests in place, "and" binding tighter than "or". */
    public boolean test(DynamicObject row) {
        boolean any = false;
        boolean group = testSelf(row);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(row);
            if ("and".equals(nest[0])) {
                group = group && next;
            } else {
                any = any || group;
                group = next;
            }
        }
        return any || group;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject row) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("(" + property + " " + cp + " " + JSON.toJSONString(value) + ")");
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return text.toString();
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("p", property);
        json.put("cp", cp);
        json.put("v", value);
        JSONArray list = new JSONArray();
        for (Object[] nest : nests) {
            JSONObject item = new JSONObject();
            item.put("op", nest[0]);
            item.put("f", ((QFilter) nest[1]).toJson());
            list.add(item);
        }
        json.put("nests", list);
        return json;
    }

    private static QFilter fromJson(JSONObject json) {
        QFilter filter = new QFilter(json.getString("p"), json.getString("cp"), json.get("v"));
        JSONArray list = json.getJSONArray("nests");
        for (int i = 0; list != null && i < list.size(); i++) {
            JSONObject item = list.getJSONObject(i);
            filter.nests.add(new Object[]{item.getString("op"), fromJson(item.getJSONObject("f"))});
        }
        return filter;
    }

    private boolean testSelf(DynamicObject row) {
        if ("1".equals(property) && "=".equals(cp)) {
            return String.valueOf(value).equals("1");
        }
        for (Object actual : read(row, property)) {
            if (compare(actual)) {
                return true;
            }
        }
        return false;
    }

    /** The values at a path: basedata are followed, entry rows each give their own value. */
    private static List<Object> read(Object target, String path) {
        if (target instanceof DynamicObjectCollection) {
            List<Object> values = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) target) {
                values.addAll(read(row, path));
            }
            return values;
        }
        if (!(target instanceof DynamicObject)) {
            return Collections.singletonList(null);
        }
        DynamicObject object = (DynamicObject) target;
        int dot = path.indexOf('.');
        if (dot < 0 || object.containsProperty(path)) {
            Object value = object.get(path);
            if (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).isEmpty()) {
                return Collections.singletonList(null);
            }
            return value instanceof DynamicObjectCollection ? read(value, "fbasedataid") : Collections.singletonList(value);
        }
        return read(object.get(path.substring(0, dot)), path.substring(dot + 1));
    }

    private boolean compare(Object actual) {
        switch (cp) {
            case "=": return same(actual, value);
            case "!=":
            case "<>": return !same(actual, value);
            case "in": return in(actual);
            case "not in": return !in(actual);
            case "is null": return actual == null || "".equals(plain(actual));
            case "is not null": return !(actual == null || "".equals(plain(actual)));
            case "like": return like(actual, false);
            case "not like": return !like(actual, false);
            case "ftlike": return like(actual, true);
            case ">": return order(actual) > 0;
            case ">=": return order(actual) >= 0;
            case "<": return order(actual) < 0;
            case "<=": return order(actual) <= 0;
            default: throw new IllegalArgumentException("operator not supported: " + cp);
        }
    }

    private boolean in(Object actual) {
        Collection<?> items = value instanceof Collection ? (Collection<?>) value
            : value instanceof Object[] ? Arrays.asList((Object[]) value)
            : value instanceof long[] ? Arrays.asList(Arrays.stream((long[]) value).boxed().toArray())
            : Collections.singletonList(value);
        for (Object item : items) {
            if (same(actual, item)) {
                return true;
            }
        }
        return false;
    }

    private boolean like(Object actual, boolean contains) {
        String text = String.valueOf(plain(actual));
        String pattern = String.valueOf(value);
        if (contains) {
            return text.contains(pattern);
        }
        String regex = ("\\Q" + pattern + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
        return actual != null && text.matches(regex);
    }

    private int order(Object actual) {
        Object left = plain(actual);
        Object right = plain(value);
        if (left == null || right == null) {
            return left == null ? -1 : 1;
        }
        if (left instanceof java.util.Date) {
            return ((java.util.Date) left).compareTo((java.util.Date) right);
        }
        if (isNumber(left) && isNumber(right)) {
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
        }
        return left.toString().compareTo(right.toString());
    }

    private static boolean same(Object actual, Object expected) {
        Object left = plain(actual);
        Object right = plain(expected);
        if (left instanceof LocaleString) {
            return ((LocaleString) left).containsValue(right == null ? null : right.toString());
        }
        if (left == null || right == null) {
            return left == right || "".equals(left) || "".equals(right);
        }
        if (isNumber(left) && isNumber(right)) {
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString())) == 0;
        }
        if (left instanceof Boolean || right instanceof Boolean) {
            return String.valueOf(left).replace("true", "1").replace("false", "0")
                .equals(String.valueOf(right).replace("true", "1").replace("false", "0"));
        }
        return left.toString().equals(right.toString());
    }

    private static Object plain(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static boolean isNumber(Object value) {
        return value instanceof Number || value instanceof String && ((String) value).matches("-?\\d+(\\.\\d+)?");
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }
}
