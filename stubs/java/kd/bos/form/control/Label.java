// Stand-in of the platform's label: its text is printed to the journal.
package kd.bos.form.control;

import host.Journal;

public class Label extends Control {

    public void setText(String text) {
        Journal.add("label " + getKey() + " text: " + text);
    }
}
