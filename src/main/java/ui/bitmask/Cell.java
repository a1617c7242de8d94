/*
 * Holds an immutable triple of two data characters and a finder pattern. Equality and hashing
 * cover all three, so cells can be compared and used as keys.
 */
package ui.bitmask;

import java.util.Objects;

import com.google.zxing.oned.rss.DataCharacter;
import com.google.zxing.oned.rss.FinderPattern;

final class Cell {
    private final DataCharacter primary;
    private final DataCharacter secondary;
    private final FinderPattern position;

    Cell(DataCharacter primary, DataCharacter secondary, FinderPattern position) {
        this.primary = primary;
        this.secondary = secondary;
        this.position = position;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is enough because the class is final. Any field may be null, and
        // Objects.equals treats two nulls as equal.
        if(!(o instanceof Cell)) return false;
        Cell another = (Cell) o;
        return Objects.equals(primary, another.primary)
                && Objects.equals(secondary, another.secondary)
                && Objects.equals(position, another.position);
    }

    @Override
    public int hashCode() {
        // XOR of the three hashes, with null hashing to 0, keeps equal cells at equal hashes.
        return Objects.hashCode(primary)
                ^ Objects.hashCode(secondary)
                ^ Objects.hashCode(position);
    }

    @Override
    public String toString() {
        // Prints the pattern's numeric value, or "null" when there is no pattern.
        Object pos = position == null ? "null" : Integer.valueOf(position.getValue());
        return "[ " + primary + " , " + secondary + " : " + pos + " ]";
    }

    FinderPattern getPosition() {
        return position;
    }

    DataCharacter getPrimary() {
        return primary;
    }

    DataCharacter getSecondary() {
        return secondary;
    }

    /**
     * True when the cell has only a primary character.
     */
    boolean hasNoSecondary() {
        return secondary == null;
    }
}
