/*
 * Describes one print line by its title, type and formatting flags, and carries it between
 * components two ways. As a Parcel, the secondary constructor reads fields in exactly the order
 * writeToParcel writes them. As JSON, toJson and fromJson use the same eight keys.
 */
package print

import android.os.Parcel
import android.os.Parcelable
import app.util.StringUtils
import org.json.JSONObject
import unnamed.getBoolean
import unnamed.getInt
import unnamed.getStringOrNull

data class PrintItem(
        var title: String,
        val type: Int,
        var head: Boolean = false,
        var bold: Boolean = false,
        var heighten: Boolean = false,
        var center: Boolean = false,
        var qrCode: Boolean = false,
        var image: Boolean = false) : Parcelable {

    /**
     * Reads must keep writeToParcel's order. Each flag arrives as an int where any nonzero value
     * means true, and a null title makes the !! throw.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readInt(),
            parcel.readInt() != 0,
            parcel.readInt() != 0,
            parcel.readInt() != 0,
            parcel.readInt() != 0,
            parcel.readInt() != 0,
            parcel.readInt() != 0)

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        val parcel = dest
        with(parcel) {
            writeString(title)
            writeInt(type)
            writeInt(if (head) 1 else 0)
            writeInt(if (bold) 1 else 0)
            writeInt(if (heighten) 1 else 0)
            writeInt(if (center) 1 else 0)
            writeInt(if (qrCode) 1 else 0)
            writeInt(if (image) 1 else 0)
        }
    }

    fun toJson() = JSONObject().also {
        val json = it
        json.put("title", title)
        json.put("type", type)
        json.put("head", head)
        json.put("bold", bold)
        json.put("heighten", heighten)
        json.put("center", center)
        json.put("qrCode", qrCode)
        json.put("image", image)
    }

    companion object {
        /**
         * A missing title becomes empty, but type and all six flags are required: when a getter
         * yields null, the !! throws NullPointerException.
         */
        fun fromJson(jsonObj: JSONObject): PrintItem {
            val title = StringUtils.nullToEmpty(jsonObj.getStringOrNull("title"))
            val type = getInt(jsonObj, "type")!!

            // The primary constructor is called with defaults for the flags, which apply then
            // overwrites from the JSON.
            return PrintItem(title, type).apply {
                head = getBoolean(jsonObj, "head")!!
                bold = getBoolean(jsonObj, "bold")!!
                heighten = getBoolean(jsonObj, "heighten")!!
                center = getBoolean(jsonObj, "center")!!
                qrCode = getBoolean(jsonObj, "qrCode")!!
                image = getBoolean(jsonObj, "image")!!
            }
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<PrintItem> {
            override fun createFromParcel(parcel: Parcel): PrintItem {
                return PrintItem(parcel)
            }

            override fun newArray(size: Int): Array<PrintItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}
