package app.util

/** A Map passed through a Bundle (app.util.ParcelableMap). */
typealias MapParcelable<K, V> = ParcelableMap<K, V>
