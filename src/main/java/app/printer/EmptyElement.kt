/*
 * Single Element instance that carries no barcode type.
 */
package app.printer

object EmptyElement : Element()
