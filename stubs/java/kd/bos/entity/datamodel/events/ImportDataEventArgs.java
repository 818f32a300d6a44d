// Stand-in of the platform's event after a bill's data was imported, with the import options.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.Map;

public class ImportDataEventArgs extends EventObject {

    private final Map<String, Object> option;

    public ImportDataEventArgs(Object source, Map<String, Object> option) {
        super(source);
        this.option = option;
    }

    public Map<String, Object> getOption() {
        return option;
    }
}
