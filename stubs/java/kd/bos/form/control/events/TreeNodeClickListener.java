// Stand-in of the platform's tree node click listener.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {

    void treeNodeClick(TreeNodeEvent evt);
}
