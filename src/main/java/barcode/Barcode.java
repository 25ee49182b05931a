package barcode;

/**
 * A code read from a camera frame.
 */
public class Barcode {

    private final String rawValue;

    /**
     * Fixed at construction, so getRawValue returns exactly what was passed in.
     */
    public Barcode(String rawValue) {
        this.rawValue = rawValue;
    }

    public String getRawValue() {
        return rawValue;
    }
}
