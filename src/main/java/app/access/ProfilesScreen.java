package app.access;

/**
 * The screen behind a PinDialog. An accepted PIN switches to the chosen profile (profile login)
 * or unblocks the content (parental control); each screen implements the one it asks for.
 */
public interface ProfilesScreen {

    /**
     * Both outcomes run here. Each screen overrides only the one it asks for, so the other stays a
     * no-op.
     */
    default void onPinAccepted() {
        onProfileSwitched();
        onParentalControlUnblocked();
    }

    default void onPinCancelled() {
    }

    default void onProfileSwitched() {
    }

    default void onParentalControlUnblocked() {
    }
}
