/*
 * Element that names which barcode type a code block uses.
 */
package app.printer

class TypeElement(val type: BarcodeType): Element()
