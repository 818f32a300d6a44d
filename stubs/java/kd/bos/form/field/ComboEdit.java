// Stand-in of the platform's combo field edit: the items it offers.
package kd.bos.form.field;

import java.util.List;
import java.util.stream.Collectors;

import host.Journal;
import kd.bos.form.control.Control;

public class ComboEdit extends Control {

    public void setComboItems(List<ComboItem> items) {
        Journal.add("combo " + getKey() + " items " + items.stream()
            .map(item -> item.getValue() + ":" + item.getCaption()).collect(Collectors.joining(", ")));
    }
}
