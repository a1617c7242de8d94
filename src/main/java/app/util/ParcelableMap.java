package app.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Passes a Map through a Bundle or an Intent (the map counterpart of ParcelableList).
 */
public class ParcelableMap<K, V> implements Parcelable {

    private Map<K, V> items;

    public static final Parcelable.Creator<ParcelableMap> CREATOR = new Creator<ParcelableMap>() {
        @Override
        public ParcelableMap createFromParcel(Parcel source) {
            return new ParcelableMap(source);
        }

        @Override
        public ParcelableMap[] newArray(int size) {
            return new ParcelableMap[size];
        }
    };

    /**
     * Holds the given map itself, without copying it.
     */
    public ParcelableMap(Map<K, V> items) {
        this.items = items;
    }

    public ParcelableMap(Parcel source) {
        this.items = new LinkedHashMap<K, V>();
        // Entries are read with this class's class loader.
        source.readMap(this.items, this.getClass().getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeMap(this.items);
    }

    public Map<K, V> getItems() {
        return items;
    }

    public Map<K, V> getMap() {
        return items;
    }

    public Map<K, V> toMap() {
        return items;
    }
}
