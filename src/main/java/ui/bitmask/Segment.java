/*
 * Wraps a list of cells and a count. Equality is based on the cells alone.
 */
package ui.bitmask;

import java.util.ArrayList;
import java.util.List;

final class Segment {
    private final List<Cell> items;
    private final int count;

    Segment(List<Cell> items, int count) {
        // The list is copied, so later changes to the caller's list do not reach this segment.
        // getItems hands out this copy itself.
        this.items = new ArrayList<>(items);
        this.count = count;
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof Segment)) return false;
        Segment another = (Segment) o;
        // count is ignored here, so segments with the same cells but different counts are equal.
        return items.equals(another.items);
    }

    @Override
    public int hashCode() {
        return items.hashCode();
    }

    @Override
    public String toString() {
        return "{ " + items + " }";
    }

    List<Cell> getItems() {
        return items;
    }

    int getCount() {
        return count;
    }

    boolean matchesItems(List<Cell> another) {
        return items.equals(another);
    }
}
