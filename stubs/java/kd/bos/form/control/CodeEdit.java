// Stand-in of the platform's code editor: its text is printed to the journal.
package kd.bos.form.control;

import host.Journal;

public class CodeEdit extends Control {

    public void setText(String text) {
        Journal.add("code " + getKey() + " text: " + text);
    }
}
