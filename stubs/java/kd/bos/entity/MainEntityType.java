// Stand-in of the platform's main entity type, built by EntityMetadataCache from metadata/<id>.json.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {

    private String alias;

    public MainEntityType(String name) {
        super(name);
    }

    /** The storage name: the entities that share it share one table of the store. */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /** All fields of the head and of every entry, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        collect(this, fields);
        return fields;
    }

    private static void collect(DynamicObjectType type, Map<String, IDataEntityProperty> fields) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                collect(((EntryProp) property).getItemType(), fields);
            } else {
                fields.put(property.getName(), property);
            }
        }
    }

    public IDataEntityProperty getProperty(String name) {
        return getProperties().get(name);
    }

    /** A copy with its own property list, so that properties added to it leave this type alone. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = new MainEntityType(getName());
        copy.setAlias(alias);
        copy.setDisplayName(getDisplayName());
        copy.getProperties().addAll(getProperties());
        return copy;
    }

    /** The database route: the metadata's "dbRoute", else the entity's app prefix (e.g. "hpfs"). */
    public String getDBRouteKey() {
        String route = host.Metadata.raw(getName()).getString("dbRoute");
        return route != null ? route : getName().substring(0, getName().indexOf('_'));
    }
}
