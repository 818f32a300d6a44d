// Stand-in of the platform's entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType extends IMetadata {

    DataEntityPropertyCollection getProperties();

    IDataEntityProperty getPrimaryKey();

    kd.bos.dataentity.entity.LocaleString getDisplayName();
}
