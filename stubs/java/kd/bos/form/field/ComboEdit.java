// Stand-in of the platform's combo edit: new items are printed to the journal.
package kd.bos.form.field;

import java.util.List;
import java.util.stream.Collectors;

import host.Journal;

public class ComboEdit extends FieldEdit {

    public void setComboItems(List<ComboItem> items) {
        Journal.add("items " + getKey() + ": " + items.stream()
            .map(item -> item.getValue() + "=" + item.getCaption().getLocaleValue()).collect(Collectors.joining(", ")));
    }
}
