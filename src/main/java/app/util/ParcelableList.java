/*
 * Carries a List through a Parcel so it can travel as one Intent extra;
 * ConfigLoader.startBillActivity uses it for the default-set rows.
 */
package app.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ParcelableList<T> implements Parcelable {

    private List<T> items;

    public static final Parcelable.Creator<ParcelableList> CREATOR = new Creator<ParcelableList>() {
        @Override
        public ParcelableList createFromParcel(Parcel source) {
            return new ParcelableList(source);
        }

        @Override
        public ParcelableList[] newArray(int size) {
            return new ParcelableList[size];
        }
    };

    /**
     * Keeps the caller's list itself, so later changes to that list show through until the object
     * is written.
     */
    public ParcelableList(List<T> items) {
        this.items = items;
    }

    public ParcelableList(Parcel source) {
        this.items = new ArrayList<T>();
        // Elements are restored with readList using this class's class loader. Each element must
        // be a type Parcel.writeList can write, such as the String maps used here.
        source.readList(this.items, this.getClass().getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(this.items);
    }

    public List<T> getItems() {
        return items;
    }

    public int getSize() {
        return items.size();
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

    /** Same as getItems. */
    public List<T> getList() {
        return items;
    }

    /** Same as setItems. */
    public void setList(List<T> items) {
        this.items = items;
    }
}
