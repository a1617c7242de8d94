package page

/**
 * Adapter (controller) of a paged list component, as created by app.callback.ControllerFactory and
 * reported to app.callback.Listener.
 */
interface PageAdapter
