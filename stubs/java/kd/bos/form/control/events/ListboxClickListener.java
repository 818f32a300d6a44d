// Stand-in of the platform's list-box click listener.
package kd.bos.form.control.events;

public interface ListboxClickListener {

    void listboxClick(ListboxEvent event);
}
