package dialogs;

/**
 * Receives the text confirmed in an InputDialog.
 */
public abstract class DialogCallback {

    /**
     * Gets the text as typed, which may be empty; the dialog doesn't check it.
     */
    public abstract void onConfirm(String text);
}
