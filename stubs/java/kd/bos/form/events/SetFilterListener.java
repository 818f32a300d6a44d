// Stand-in of the platform's listener of a list's filters.
package kd.bos.form.events;

public interface SetFilterListener {

    void setFilter(SetFilterEvent e);
}
