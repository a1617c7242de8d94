package datas;

/**
 * A goods line of a bill has an illegal status; type is the list it stands in (0 details, 1 items)
 * and index its row, so the line can be removed.
 */
public class GoodsIllegalStatusException extends RuntimeException {
    private final int type;
    private final int index;

    public GoodsIllegalStatusException(String message, int type, int index) {
        super(message);
        this.type = type;
        this.index = index;
    }

    public int getType() {
        return type;
    }

    public int getIndex() {
        return index;
    }
}
