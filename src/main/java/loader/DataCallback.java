package loader;

import java.util.List;
import java.util.Map;

/**
 * Receives the rows of a numbered server query run by a DataLoader.
 * <p>
 * The loader calls {@link #onDataLoaded} and {@link #onError}. Screens implement the success and
 * failure slots under several names (onDataLoaded / onSuccess / onResult / onPageLoaded and
 * onError / onFailure / onLoadError / onDataFailed); each default hands on to the next name, so
 * whichever one an implementer overrides receives the call.
 */
public interface DataCallback {

    /**
     * @param data    the rows, each a map of column name to value
     * @param fields  the column names
     * @param isEmpty true when the query returned no rows
     */
    default void onDataLoaded(List<Map<String, String>> data, String[] fields, boolean isEmpty) {
        onSuccess(data, fields, isEmpty);
    }

    default void onSuccess(List<Map<String, String>> data, String[] fields, boolean isEmpty) {
        onResult(data, fields, isEmpty);
    }

    default void onResult(List<Map<String, String>> data, String[] fields, boolean isEmpty) {
        onPageLoaded(data, fields, isEmpty);
    }

    default void onPageLoaded(List<Map<String, String>> data, String[] fields, boolean isEmpty) {
    }

    default void onError(String message, Exception cause) {
        onFailure(message, cause);
    }

    default void onFailure(String message, Exception cause) {
        onLoadError(message, cause);
    }

    default void onLoadError(String message, Exception cause) {
        onDataFailed(message, cause);
    }

    default void onDataFailed(String message, Exception cause) {
    }

    /** Called before a request starts. */
    default void onLoadStart() {
    }

    /** Called after a request ends. */
    default void onLoadEnd() {
    }
}
