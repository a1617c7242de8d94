package app.bill

/**
 * A goods line of a bill shown in the item lists: a map of the server row's columns whose values
 * can be bound to views and checked or rewritten on change.
 */
abstract class MapExprNode(map: MutableMap<String, Any>) : BaseMapDelegate(map)
