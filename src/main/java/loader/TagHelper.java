package loader;

/**
 * Two-value result callback of small dialogs (member-card password check, serial input): accept
 * gets a value or message and the error, if any.
 */
public interface TagHelper {
    void accept(String value, Exception error);

    /** Reports an error message (the error, when it is an Exception, goes along). */
    default void showError(String message, Throwable error) {
        accept(message, error instanceof Exception ? (Exception) error : null);
    }
}
