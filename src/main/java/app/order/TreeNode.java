/*
 * Models a tree whose visible rows live in one flat list owned by a TreeRoot that every node
 * shares. Expanding a node splices its children into that list right after it, and collapsing
 * removes them recursively. Each node keeps its depth and its index in the flat list; setChildren
 * assigns both before inserting. Selection either cascades to descendants and clears ancestors
 * (multi-select) or marks only this node among the visible rows. After each change the root's
 * adapter, if one is set, is told to refresh.
 */
package app.order;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import adapter.TreeAdapter;

public class TreeNode<T> {
    private final T userObject;
    private TreeNode<T> parent;
    /**
     * Null until setChildren; hasChildren treats null and empty alike.
     */
    private List<TreeNode<T>> children = null;
    private int depth = 0;
    /**
     * Offset in the root's flat list; a TreeRoot keeps -1, so its first child lands at 0.
     */
    private int index = -1;
    private boolean expanded, selected;
    private TreeRoot<T> root;
    private SelectListener selectListener;
    private ExpandListener expandListener;

    public TreeNode(T userObject) {
        this.userObject = userObject;
    }

    /**
     * Each node gets its own position in the visible list.
     */
    private void updateIndices() {
        // Renumbers every visible node by its list position, so indices match offsets again after
        // an insertion.
        List<TreeNode<T>> nodes = root.nodes;
        for (int i = 0; i < nodes.size(); i++)
            nodes.get(i).index = i;
    }

    private void insertChildren(int index, Collection<TreeNode<T>> nodes) {
        List<TreeNode<T>> all = root.nodes;
        
        // An index past the end appends without renumbering, keeping the indices setChildren
        // assigned.
        if (index > all.size()) all.addAll(nodes);
        else {
            all.addAll(index, nodes);
            updateIndices();
        }
        
        fireChanged();
    }

    private void fireChanged() {
        if (root.model != null)
            root.model.refresh();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof TreeNode) {
            TreeNode<T> node = (TreeNode<T>) o;
            // Equality is structural: both must agree on having children, have equal user objects
            // (null matching null) and, if they have children, equal child lists compared
            // recursively.
            boolean is = hasChildren() == node.hasChildren();

            if (is) {
                is = userObject == null ? node.userObject == null : userObject.equals(node.userObject);
                if (is && hasChildren())
                    is = children.equals(node.getChildren());
            }

            return is;
        }

        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    public void expand() {
        if (hasChildren()) {
            // Children go right after this node; children still flagged expanded then re-insert
            // their own children using the indices just renumbered.
            insertChildren(index + 1, children);

            for (TreeNode<T> node : children)
                if (node.isExpanded())
                    node.expand();

            fireChanged();
        }
    }

    public List<TreeNode<T>> getChildren() {
        return children;
    }

    public int getDepth() {
        return depth;
    }

    public TreeNode<T> getParent() {
        return parent;
    }

    public T getUserObject() {
        return userObject;
    }

    public boolean hasChildren() {
        return children != null && !children.isEmpty();
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setChildren(List<TreeNode<T>> children) {
        this.children = children;
        // A detached non-root node gets a fresh TreeRoot with no user object, so its children have
        // a flat list to join.
        if (!(this instanceof TreeRoot) && root == null)
            root = new TreeRoot<>(null);

        // Children take consecutive slots one level deeper; under a TreeRoot (index -1, depth 0)
        // the first child gets index 0 and depth 1.
        int index = this.index + 1;
        int depth = this.depth + 1;

        for (int i = 0; i < children.size(); i++) {
            TreeNode<T> n = children.get(i);
            n.root = root;
            n.parent = this;
            n.depth = depth;
            n.index = index + i;
        }

        // Children are inserted into the visible list at once, so a non-root node counts as
        // expanded and the next toggle collapses them rather than inserting them again.
        if (!(this instanceof TreeRoot)) expanded = true;
        insertChildren(index, children);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;

        if (root.isMultiSelect()) {
            if (hasChildren())
                for (TreeNode<T> node : children)
                    node.setSelected(selected);
            // Deselecting clears every ancestor's flag directly, without their listeners or a
            // refresh.
            if (!selected) {
                TreeNode<T> parent = this.parent;
                while (parent != null) {
                    parent.selected = false;
                    parent = parent.parent;
                }
            }
        } else {
            // Single selection sets this node and clears all other visible rows.
            for (TreeNode<T> node : root.nodes)
                node.selected = node == this;
        }

        if (selectListener != null) selectListener.onChanged(selected);
        fireChanged();
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        if (expandListener != null) expandListener.onChanged(expanded);

        if (expanded)
            expand();
        else
            collapse();

        // collapse removes rows without renumbering, so indices are rebuilt here.
        updateIndices();
    }

    public void collapse() {
        if (hasChildren()) {
            // An identity set makes removeAll drop these exact child objects; the structural
            // equals could otherwise also match equal nodes elsewhere.
            Set<TreeNode<T>> gone = Collections.newSetFromMap(new IdentityHashMap<TreeNode<T>, Boolean>());
            gone.addAll(children);
            root.nodes.removeAll(gone);

            // Descendants are deselected and hidden too, but their expanded flags stay, so a later
            // expand reopens the same branches.
            for (TreeNode<T> node : children) {
                node.selected = false;
                node.collapse();
            }

            fireChanged();
        }
    }

    interface ChangeListener {
        void onChanged(boolean value);
    }

    interface SelectListener extends ChangeListener {}

    interface ExpandListener extends ChangeListener {}

    public static final class TreeRoot<T> extends TreeNode<T> {
        /**
         * Visible rows of the whole tree in display order, shared by all its nodes.
         */
        List<TreeNode<T>> nodes = new ArrayList<>();
        private TreeAdapter model;

        public TreeRoot(T userObject) {
            super(userObject);
            // the root belongs to its own tree
            ((TreeNode<T>) this).root = this;
        }

        public List<TreeNode<T>> getNodes() {
            return nodes;
        }

        public boolean isMultiSelect() {
            return multiSelect;
        }
        public void setModel(TreeAdapter model) {
            this.model = model;
        }

        public void setMultiSelect(boolean multiSelect) {
            this.multiSelect = multiSelect;
        }

        private boolean multiSelect = false;
    }
}
