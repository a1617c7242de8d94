/*
 * Returns one fixed label for any field; OrderSummary passes it to addVersion when building its
 * request.
 */
package app.order

object VersionLabel : (StringField) -> String {
    override fun invoke(field: StringField): String {
        return "Example"
    }
}
