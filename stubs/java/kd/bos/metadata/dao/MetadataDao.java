// Stand-in of the platform's metadata access: a form's runtime layout from the "layout" of its metadata JSON.
package kd.bos.metadata.dao;

import host.Metadata;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {

    /** The host keys a form's metadata by its number. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return Metadata.exists(number) ? number : null;
    }

    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        return id == null ? null : new FormMetadata(Metadata.raw(id).getJSONArray("layout"));
    }
}
