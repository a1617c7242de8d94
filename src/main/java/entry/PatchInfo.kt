/*
 * Moves patch download details between Android components through a Parcel. writeToParcel and the
 * nested Creator must write and read the fields in the same order. CREATOR exposes that Creator
 * under the name the platform looks for.
 */
package entry

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

data class PatchInfo(
    @Keep val apkMd5: String,
    @Keep val url: String,
    @Keep val checkMd5: Boolean,
    @Keep val patchMd5: String,
    @Keep val timeStamp: Long
) : Parcelable {
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(this.apkMd5)
        out.writeString(this.url)
        // A Boolean is written as 1 or 0, and createFromParcel reads any nonzero int back as true.
        out.writeInt(if (this.checkMd5) 1 else 0)
        out.writeString(this.patchMd5)
        out.writeLong(this.timeStamp)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : android.os.Parcelable.Creator<PatchInfo> {
        override fun newArray(size: Int): Array<PatchInfo?> {
            return arrayOfNulls(size)
        }

        /**
         * The non-null asserts hold for data written by writeToParcel, since every string field is
         * non-null.
         */
        override fun createFromParcel(parcel: Parcel): PatchInfo {
            return PatchInfo(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt() != 0,
                parcel.readString()!!,
                parcel.readLong()
            )
        }

    }

    companion object {
        @JvmField
        val CREATOR: android.os.Parcelable.Creator<PatchInfo> = Creator()
    }
}
