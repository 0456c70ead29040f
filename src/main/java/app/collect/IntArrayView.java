/*
 * A fixed-size List of Integer that reads and writes the half-open range [start, end) of a shared
 * int array in place. It boxes values on get and unboxes them on set. View positions are offsets
 * from start, so index methods add start on the way in and subtract it on the way out. Sub-lists
 * are new views over the same array, so a write through any of them, or to the array itself, is
 * seen by all.
 */
package app.collect;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;

import app.util.IntArrays;

public final class IntArrayView extends AbstractList implements RandomAccess, Serializable {
    public final int end;
    public final int start;
    public final int[] values;

    /**
     * Bounds are not checked here. Callers must keep 0 <= start <= end <= values.length, or later
     * reads throw ArrayIndexOutOfBoundsException.
     */
    public IntArrayView(int start, int end, int[] values) {
        this.values = values;
        this.start = start;
        this.end = end;
    }

    @Override
    public final boolean contains(Object object) {
        if (object instanceof Integer) {
            // Only [start, end) is searched. A non-Integer argument, including null, is never
            // contained.
            if (IntArrays.indexOf(this.values, ((Integer) object).intValue(), this.start, this.end) != -1) {
                return true;
            }
        }
        return false;
    }

    public final boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof IntArrayView)) {
            // Any other object goes to the inherited element-by-element comparison, so a view can
            // equal an ArrayList holding the same Integers.
            return super.equals(object);
        }
        IntArrayView that = (IntArrayView) object;
        int size = size();
        if (that.size() != size) {
            return false;
        }
        for (int i = 0; i < size; i++) {
            // Each side is offset by its own start, so views at different positions, or over
            // different arrays, still compare by content.
            if (this.values[this.start + i] != that.values[that.start + i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final Object get(int index) {
        Preconditions.checkElementIndex(index, size());
        return Integer.valueOf(this.values[this.start + index]);
    }

    public final int hashCode() {
        int hash = 1;
        // This is the same fold List.hashCode applies to boxed Integers, because an Integer's hash
        // is its value. That keeps it consistent with the inherited equals.
        for (int i = this.start; i < this.end; i++) {
            hash = (hash * 31) + this.values[i];
        }
        return hash;
    }

    @Override
    public final boolean isEmpty() {
        return false;
    }

    @Override
    public final Object set(int index, Object element) {
        // A non-Integer element throws ClassCastException here, before the index is checked.
        Integer value = (Integer) element;
        Preconditions.checkElementIndex(index, size());
        int[] array = this.values;
        int position = this.start + index;
        int previous = array[position];
        // A null element throws NullPointerException here. The old value has been read but the
        // array is not yet written, so it stays unchanged.
        value.getClass();
        array[position] = value.intValue();
        return Integer.valueOf(previous);
    }

    @Override
    public final int size() {
        return this.end - this.start;
    }

    @Override
    public final List subList(int fromIndex, int toIndex) {
        // fromIndex and toIndex are view offsets. Example: a view with start 2 and subList(1, 3)
        // becomes a view over array positions 3 and 4.
        Preconditions.checkPositionIndexes(fromIndex, toIndex, size());
        if (fromIndex == toIndex) {
            // An empty range returns the shared immutable empty list, not a view over the array.
            return Collections.EMPTY_LIST;
        }
        return new IntArrayView(this.start + fromIndex, this.start + toIndex, this.values);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder(size() * 5);
        sb.append('[');
        int[] array = this.values;
        int i = this.start;
        sb.append(array[i]);
        while (true) {
            i++;
            if (i >= this.end) {
                sb.append(']');
                return sb.toString();
            }
            sb.append(", ");
            sb.append(array[i]);
        }
    }

    @Override
    public final int indexOf(Object object) {
        if (object instanceof Integer) {
            int index = IntArrays.indexOf(this.values, ((Integer) object).intValue(), this.start, this.end);
            if (index >= 0) {
                // Converts the absolute array position back to a view offset. With start 3, a
                // match at array index 5 returns 2.
                return index - this.start;
            }
            return -1;
        }
        return -1;
    }

    @Override
    public final int lastIndexOf(Object object) {
        int start;
        if (object instanceof Integer) {
            int value = ((Integer) object).intValue();
            // Scans backward from end - 1 and stops below start. It returns -1 when the value is
            // absent or the range is empty.
            int index = this.end;
            do {
                index--;
                start = this.start;
                if (index < start) {
                    return -1;
                }
            } while (this.values[index] != value);
            return index - start;
        }
        return -1;
    }
}
