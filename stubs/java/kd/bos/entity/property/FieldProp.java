// Stand-in of the platform's field property: name, display name, owner type and default value.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class FieldProp implements IDataEntityProperty {

    private String name;
    private LocaleString displayName;
    private IDataEntityType parent;
    private Object defaultValue;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    /**
     * In this stub, getAlias returns the name and ignores setAlias; on the platform, the alias is
     * the property's own database column name.
     */
    @Override
    public String getAlias() {
        return name;
    }

    public Object getDefValue() {
        return defaultValue;
    }

    public void setDefValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    private boolean dbIgnore;
    private String alias;

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
