package flow;

import android.content.res.Resources;

import androidx.lifecycle.Lifecycle;

/**
 * The screen (activity, fragment, service) a data loader works for: its lifecycle bounds the
 * requests, its resources give texts, and it shows a loading indicator while a request runs.
 */
public interface ApiProvider {
    Lifecycle lifecycle();

    Resources resources();

    void showLoading();

    void hideLoading();

    /** The lifecycle results are delivered under (the screen's own). */
    default Lifecycle mainThread() {
        return lifecycle();
    }
}
