package page

/**
 * Listener of a paged list component; handed to the app.callback factories and callbacks, which
 * only pass it on.
 */
interface PageListener
