package app.collect;

import com.google.common.base.Preconditions;

import java.io.Serializable;

/**
 * Immutable-by-convention wrapper over an int array; size always equals the array length, and the
 * array is stored as given, not copied.
 */
public final class FixedIntArray implements Serializable {
    public static final FixedIntArray EMPTY = new FixedIntArray(new int[0]);
    public final int[] array;
    public final int size;

    public FixedIntArray(int[] array) {
        this.array = array;
        this.size = array.length;
    }

    public final boolean equals(Object other) {
        if (other != this) {
            if (other instanceof FixedIntArray) {
                FixedIntArray fixedIntArray = (FixedIntArray) other;
                int fixedIntArraySize = fixedIntArray.size;
                int size = this.size;
                // Equal only when sizes match and every element matches in order; two empty arrays
                // are equal.
                if (size == fixedIntArraySize) {
                    for (int i = 0; i < size; i++) {
                        Preconditions.checkElementIndex(i, size);
                        int i2 = this.array[i];
                        Preconditions.checkElementIndex(i, fixedIntArraySize);
                        if (i2 != fixedIntArray.array[i]) {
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
        int i = 1;
        for (int i2 = 0; i2 < this.size; i2++) {
            // Same 31-based fold as Arrays.hashCode, so equal contents give equal hashes. Example:
            // [1, 2] gives (31 + 1) * 31 + 2 = 994.
            i = (i * 31) + this.array[i2];
        }
        return i;
    }

    public final String toString() {
        int i = this.size;
        if (i == 0) {
            return "[]";
        }
        // Capacity guess of five chars per element; the builder grows if numbers are longer.
        StringBuilder sb = new StringBuilder(i * 5);
        sb.append('[');
        int[] iArr = this.array;
        sb.append(iArr[0]);
        for (int i2 = 1; i2 < i; i2++) {
            sb.append(", ");
            sb.append(iArr[i2]);
        }
        sb.append(']');
        return sb.toString();
    }
}
