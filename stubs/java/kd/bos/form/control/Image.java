// Stand-in of the platform's image: its url is printed to the journal.
package kd.bos.form.control;

import host.Journal;

public class Image extends Control {

    public void setUrl(String url) {
        Journal.add("image " + getKey() + " url: " + url);
    }
}
