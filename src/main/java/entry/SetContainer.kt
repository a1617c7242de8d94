/*
 * Carries a Set through a Parcel: writeToParcel writes it as a list, and CREATOR reads that list
 * back into a LinkedHashSet, which keeps the written order. The read side is typed
 * SetContainer<Any?>, so callers cast elements back.
 */
package entry

import android.os.Parcel
import android.os.Parcelable

/**
 * 让 Set 能存进 Bundle 的 Parcelable 包装（元素按 Parcel.writeValue 能写的类型写出）。
 */
class SetContainer<T>(val set: Set<T>) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeList(set.toList())
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SetContainer<Any?>> = object : Parcelable.Creator<SetContainer<Any?>> {
            override fun createFromParcel(source: Parcel): SetContainer<Any?> {
                val list = ArrayList<Any?>()
                @Suppress("DEPRECATION")
                source.readList(list, SetContainer::class.java.classLoader)
                return SetContainer(LinkedHashSet(list))
            }

            override fun newArray(size: Int): Array<SetContainer<Any?>?> = arrayOfNulls(size)
        }
    }
}
