// Stand-in of the platform's designer element of a flex panel: its child elements.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.container.Container;
import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp<Container> {

    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("items", items.stream().map(ControlAp::createControl).collect(Collectors.toList()));
        return map;
    }

    @Override
    protected Container createRuntimeControl() {
        Container container = new Container();
        items.forEach(item -> container.getItems().add(item.buildRuntimeControl()));
        return container;
    }
}
