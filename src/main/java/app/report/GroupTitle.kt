/*
 * Data class holding a title string, which it also passes to Box.
 */
package app.report

data class GroupTitle(val title:String): Box<String>(title) {
}
