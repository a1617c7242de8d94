package scan;

/**
 * Takes a scanned code; true keeps the scanner reading, false leaves it stopped until restarted.
 */
public interface ResultHandler {
    boolean handle(ScanResult result);
}
