/*
 * Singleton element that ReceiptBuilder.qrCode sets as a CodeBlock's type.
 */
package app.printer

object QrCodeType: Element()
