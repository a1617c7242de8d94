/*
 * Closed root of the kinds that a CodeBlock's type can take.
 */
package app.printer

sealed class Element
