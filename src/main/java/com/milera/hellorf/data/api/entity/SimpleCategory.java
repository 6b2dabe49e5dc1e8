/*
 * A tree node of id, name and child nodes, used for both regions and picture categories. It
 * implements Parcelable so it can be passed between Android components. writeToParcel and the
 * Parcel constructor must handle the fields in the same order, id then name then children.
 * Children are written with writeTypedList and rebuilt recursively through CREATOR, and a null
 * child list reads back as null.
 */
package com.milera.hellorf.data.api.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class SimpleCategory implements Parcelable {
    public int id;
    public String name;
    public List<SimpleCategory> children;

    public SimpleCategory() {

    }

    @Override

    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeTypedList(this.children);
    }

    protected SimpleCategory(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        // createTypedArrayList calls CREATOR for each child, which rebuilds nested levels
        // recursively.
        this.children = in.createTypedArrayList(CREATOR);
    }

    public static final Parcelable.Creator<SimpleCategory> CREATOR = new Parcelable.Creator<SimpleCategory>() {
        @Override
        public SimpleCategory createFromParcel(Parcel source) {
            return new SimpleCategory(source);
        }

        @Override
        public SimpleCategory[] newArray(int size) {
            return new SimpleCategory[size];
        }
    };
}
