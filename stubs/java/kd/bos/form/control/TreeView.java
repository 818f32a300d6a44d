// Stand-in of the platform's tree view: its nodes, the focused node and the node click; the
// focus is printed to the journal.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Journal;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {

    private final List<TreeNode> roots = new ArrayList<>();
    private final TreeState treeState = new TreeState();
    private final List<TreeNodeClickListener> nodeListeners = new ArrayList<>();
    private boolean multi = true;
    private boolean rootVisible;

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public void setRootVisible(boolean rootVisible) {
        this.rootVisible = rootVisible;
    }

    public void addNode(TreeNode node) {
        roots.add(node);
    }

    /** The nodes added, for the host to read. */
    public List<TreeNode> getRoots() {
        return roots;
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void focusNode(TreeNode node) {
        treeState.focusNode.clear();
        treeState.focusNode.put("id", node.getId());
        treeState.focusNode.put("parentid", node.getParentid());
        treeState.focusNode.put("text", node.getText());
        Journal.add("focus " + getKey() + " " + node.getId() + " " + node.getText());
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        nodeListeners.add(listener);
    }

    /** A user's click on a node: it takes the focus, then the listeners hear of it. */
    public void clickNode(String nodeId) {
        TreeNode node = find(roots, nodeId);
        if (node == null) {
            throw new IllegalArgumentException("no node " + nodeId + " in " + getKey());
        }
        focusNode(node);
        for (TreeNodeClickListener listener : new ArrayList<>(nodeListeners)) {
            listener.treeNodeClick(new TreeNodeEvent(this, nodeId));
        }
    }

    private static TreeNode find(List<TreeNode> nodes, String id) {
        for (TreeNode node : nodes) {
            TreeNode found = id.equals(node.getId()) ? node : find(node.getChildren(), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static class TreeState {

        private final Map<String, Object> focusNode = new HashMap<>();

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }
    }
}
