/*
 * Fixed-size wrapper that gives an int array value semantics. equals compares element by element,
 * hashCode folds the elements with the same 31-based formula as Arrays.hashCode(int[]), and
 * toString prints a bracketed, comma-separated list. The array is kept by reference. Writing to
 * it, through the public field or through the caller's own reference, changes equality and hash
 * from then on.
 */
package app.collect;

import com.google.common.base.Preconditions;

import java.io.Serializable;

public final class FixedIntArray implements Serializable {
    /**
     * Shared zero-length instance. It equals any other empty FixedIntArray and prints as [].
     */
    public static final FixedIntArray EMPTY = new FixedIntArray(new int[0]);
    public final int[] array;
    public final int size;

    public FixedIntArray(int[] array) {
        this.array = array;
        // size is captured once. The array field is final, so size stays equal to array.length for
        // the object's life.
        this.size = array.length;
    }

    public final boolean equals(Object other) {
        if (other != this) {
            if (other instanceof FixedIntArray) {
                FixedIntArray that = (FixedIntArray) other;
                int otherSize = that.size;
                int size = this.size;
                // Lengths are compared first, so the loop never reads past the shorter array. Two
                // empty arrays skip the loop and are equal.
                if (size == otherSize) {
                    for (int i = 0; i < size; i++) {
                        Preconditions.checkElementIndex(i, size);
                        int value = this.array[i];
                        Preconditions.checkElementIndex(i, otherSize);
                        if (value != that.array[i]) {
                            return false;
                        }
                    }
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public final int hashCode() {
        int hash = 1;
        for (int i = 0; i < this.size; i++) {
            // Example: {1, 2} gives (1*31 + 1)*31 + 2 = 994.
            hash = (hash * 31) + this.array[i];
        }
        return hash;
    }

    public final String toString() {
        int count = this.size;
        if (count == 0) {
            return "[]";
        }
        // Capacity guesses five characters per element. The builder grows if the numbers are
        // longer.
        StringBuilder sb = new StringBuilder(count * 5);
        sb.append('[');
        int[] values = this.array;
        // The first element is written before the loop so separators go only between elements,
        // e.g. {1, 2, 3} prints [1, 2, 3].
        sb.append(values[0]);
        for (int i = 1; i < count; i++) {
            sb.append(", ");
            sb.append(values[i]);
        }
        sb.append(']');
        return sb.toString();
    }
}
