/*
 * Gives the task snapshot type a Parcelable shape that cannot carry data: parceling, unparceling
 * and array creation each fail at runtime with UnsupportedOperationException.
 */
package android.window;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for android.window.TaskSnapshot whose Parcelable methods all throw.
 */
public class TaskSnapshot implements Parcelable {
    public static final Parcelable.Creator<TaskSnapshot> CREATOR = new Parcelable.Creator<TaskSnapshot>() {
        @Override
        public TaskSnapshot createFromParcel(Parcel parcel) {
            throw new UnsupportedOperationException();
        }

        @Override
        public TaskSnapshot[] newArray(int size) {
            throw new UnsupportedOperationException();
        }
    };

    /**
     * The only member that completes; it reads nothing from the parcel, so the object holds no
     * state.
     */
    public TaskSnapshot(Parcel parcel) {}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int describeContents() {
        throw new UnsupportedOperationException();
    }
}
