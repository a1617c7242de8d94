package scan;

/**
 * One code read by the scanner: its text.
 */
public class ScanResult {
    private final String text;

    public ScanResult(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
