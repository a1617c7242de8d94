/*
 * Pairs a submit type with a display label; toString shows only the label, while equality and
 * hashing use only the identity of the submit type.
 */
package app.order;

public class LabeledNode {
   BillSubmitter.SubmitType node;
    String label;

    public LabeledNode(BillSubmitter.SubmitType node, String label) {
        this.node = node;
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LabeledNode && ((LabeledNode) o).node == node;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(node);
    }
}
