/*
 * Packs the 12-bit values of a list of cells into a zxing BitArray, most significant bit first.
 * The order is the first cell's secondary, then each later cell's primary and, when present, its
 * secondary.
 */
package ui.bitmask;

import java.util.List;

import com.google.zxing.common.BitArray;

final class BitmaskEncoder {
    static BitArray encode(List<Cell> s) {
        // The first cell's primary is not written, so the size is 2n−1 values, minus one more when
        // the last cell has no secondary. For example, three cells give 5 values and 60 bits, or
        // 48 bits when the last cell has no secondary.
        int totalCells = (s.size() * 2 - 1);
        Cell lastCell = s.get(s.size() - 1);
        if (lastCell.getSecondary() == null) totalCells--;
        int totalBits = 12 * totalCells;
        BitArray bitArray = new BitArray(totalBits);
        int bitIndex = 0;
        // The list must be non-empty, and its first cell must have a secondary.
        int firstMask = s.get(0).getSecondary().getValue();
        for (int j = 11; j >= 0; j--) {
            // Only bits 11 down to 0 are tested, so any higher bits of a value are dropped.
            if ((1 << j & firstMask) != 0) {
                bitArray.set(bitIndex);
            }
            bitIndex++;
        }
        for (int i = 1; i < s.size(); i++) {
            Cell currentCell = s.get(i);
            int primaryMask = currentCell.getPrimary().getValue();
            for (int j = 11; j >= 0; j--) {
                if ((1 << j & primaryMask) != 0) {
                    bitArray.set(bitIndex);
                }
                bitIndex++;
            }
            if (currentCell.getSecondary() != null) {
                int secondaryMask = currentCell.getSecondary().getValue();
                for (int j = 11; j >= 0; j--) {
                    if ((1 << j & secondaryMask) != 0) {
                        bitArray.set(bitIndex);
                    }
                    bitIndex++;
                }
            }
        }
        return bitArray;
    }
}
