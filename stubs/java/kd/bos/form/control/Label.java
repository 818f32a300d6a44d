// Stand-in of the platform's label: its text is printed to the journal.
package kd.bos.form.control;

import host.Journal;

public class Label extends Control {

    public void setText(String text) {
        Journal.add("label " + getKey() + " text: " + text);
    }

    private String caption;

    /** The text drawn with the label. */
    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }
}
