// Stand-in of the platform's property of an entity.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {

    LocaleString getDisplayName();

    IDataEntityType getParent();

    String getAlias();
}
