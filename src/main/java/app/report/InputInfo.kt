/*
 * Pairs a name with an open flag, compared by value: equality and hash both use both fields.
 */
package app.report

class InputInfo(val name: String, var open: Boolean) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is InputInfo) return false

        if (name != other.name) return false
        if (open != other.open) return false

        return true
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        // open is mutable, so changing it changes the hash of an instance already stored in a
        // hash-based collection.
        result = 31 * result + if (open) 1 else 0
        return result
    }

    override fun toString(): String {
        return "MainInputInfo(name=$name, open=$open)"
    }


}
