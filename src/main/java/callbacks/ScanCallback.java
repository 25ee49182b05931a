package callbacks;

/**
 * Told what a scan found.
 */
public interface ScanCallback<T> {

    /**
     * Called only when something was found; a scan that finds nothing calls nothing.
     */
    void onSuccess(T result);
}
