/*
 * Holds one order row that can pass between Android components inside a Parcel. Equality and
 * hashing use the name alone, so two rows for the same supplier with different rate or quantity
 * count as one row in a set or in contains. Only rate and quantity can change, so a row's hash
 * stays the same while it sits in a hashed collection.
 */
package in.melroro.team_raghani.activities.transaction;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One order row: a supplier's name with the typed rate (RTY) and quantity (QTY). Rows are equal
 * when they name the same supplier.
 */
public class OrderGS implements Parcelable {

    private String name, rty, qty;

    public OrderGS(String name, String rty, String qty) {
        this.name = name;
        this.rty = rty;
        this.qty = qty;
    }

    public String getName() {
        return name;
    }

    public String getRty() {
        return rty;
    }

    public String getQty() {
        return qty;
    }

    public void setRty(String rty) {
        this.rty = rty;
    }

    public void setQty(String qty) {
        this.qty = qty;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OrderGS && name.equals(((OrderGS) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel strings are read back by position, so this order (name, rty, qty) must match the
        // reads in createFromParcel.
        dest.writeString(name);
        dest.writeString(rty);
        dest.writeString(qty);
    }

    public static final Creator<OrderGS> CREATOR = new Creator<OrderGS>() {
        @Override
        public OrderGS createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads fill name, rty and qty in
            // the order they were written.
            return new OrderGS(in.readString(), in.readString(), in.readString());
        }

        @Override
        public OrderGS[] newArray(int size) {
            return new OrderGS[size];
        }
    };
}
