package adapter;

/**
 * What a tree (app.order.TreeNode.TreeRoot) tells when its visible nodes change: the list showing
 * it refreshes (callers pass e.g. {@code menuAdapter::notifyDataSetChanged}).
 */
public interface TreeAdapter {
    void refresh();
}
