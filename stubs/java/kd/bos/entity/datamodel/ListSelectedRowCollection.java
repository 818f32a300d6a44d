// Stand-in of the platform's selected rows of a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    public Object[] getPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
    }

    /** The rows as the client sends them: the primary key under "fid". */
    public List<Map<String, Object>> createWebParams() {
        List<Map<String, Object>> params = new ArrayList<>();
        forEach(row -> params.add(Collections.singletonMap("fid", row.getPrimaryKeyValue())));
        return params;
    }
}
