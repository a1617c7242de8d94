package holder;

/**
 * Holds one of the two values a MergeListener merges (app.callback.MergeListener.onMerge); the
 * callers read nothing from it themselves.
 */
public class ValueHolder {
}
