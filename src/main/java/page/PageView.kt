package page

/**
 * Item view of a paged list component, as created by app.callback.ItemFactory and reported to
 * app.callback.Listener.
 */
interface PageView
