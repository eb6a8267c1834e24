/*
 * Presents positions start (inclusive) to end (exclusive) of a shared int array as a fixed-size
 * List of Integer. get and set read and write the backing array directly, and subList returns
 * another view on the same array rather than a copy. equals compares element-wise against another
 * slice and otherwise falls back to AbstractList's list comparison; hashCode applies the List hash
 * formula over the range.
 */
package collect.ints;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.RandomAccess;

import bounds.Preconditions;

public final class IntArraySlice extends AbstractList<Integer> implements RandomAccess, Serializable {
  public final int[] array;
  public final int end;
  public final int start;

  /**
   * No range checks are made; callers must pass 0 <= start <= end <= array.length. Note the
   * argument order: start, end, then the array.
   */
  public IntArraySlice(int start, int end, int[] array) {
    this.array = array;
    this.start = start;
    this.end = end;
  }

  @Override
  public final boolean contains(Object target) {
    return indexOf(target) != -1;
  }

  @Override
  public final boolean equals(Object object) {
    if (object == this) {
      return true;
    }
    if (!(object instanceof IntArraySlice)) {
      return super.equals(object);
    }
    IntArraySlice that = (IntArraySlice) object;
    int size = size();
    if (that.size() != size) {
      return false;
    }
    for (int i = 0; i < size; i++) {
      // Each side is offset by its own start, so slices at different positions, or over different
      // arrays, are equal when their elements match.
      if (array[start + i] != that.array[that.start + i]) {
        return false;
      }
    }
    return true;
  }

  @Override
  public final Integer get(int index) {
    Preconditions.checkElementIndex(index, size());
    // The index is checked against size() and then shifted by start: with start 3, get(1) reads
    // array[4].
    return array[start + index];
  }

  @Override
  public final int hashCode() {
    int hash = 1;
    for (int i = start; i < end; i++) {
      hash *= 31;
      hash += (array[i]);
    }
    return hash;
  }

  @Override
  public final int indexOf(Object target) {
    if (target instanceof Integer) {
      for (int i = start; i < end; i++) {
        if (array[i] == (Integer) target) {
          // Converts the absolute array position back to a slice-relative index.
          return i - start;
        }
      }
    }
    return -1;
  }

  @Override
  public final boolean isEmpty() {
    return false;
  }

  @Override
  public final int lastIndexOf(Object target) {
    if (target instanceof Integer) {
      // Scans backward from the last element of the slice so the highest matching position is
      // found first.
      int r = (end - 1);
      for (; r >= start; r--) {
        if (array[r] == (Integer) target) {
          break;
        }
      }
      if (r >= 0) {
        return r - start;
      }
    }
    return -1;
  }

  @Override
  public final Integer set(int index, Integer newValue) {
    Preconditions.checkElementIndex(index, size());
    int oldValue = array[start + index];
    // A null newValue is rejected after the bounds check and before the write, so the array is
    // left unchanged on failure.
    Objects.requireNonNull(newValue);
    array[start + index] = newValue;
    return oldValue;
  }

  @Override
  public final int size() {
    return end - start;
  }

  @Override
  public final List<Integer> subList(int fromIndex, int toIndex) {
    int size = size();
    Preconditions.checkRange(fromIndex, toIndex, size);
    // An empty range yields Collections.emptyList() instead of a zero-length slice.
    if (fromIndex == toIndex) {
      return Collections.emptyList();
    }
    // The new view's bounds are absolute array positions: with start 2, subList(1, 3) covers
    // array[3] and array[4].
    return new IntArraySlice(start + fromIndex, start + toIndex, array);
  }

  @Override
  public final String toString() {
    StringBuilder builder = new StringBuilder(size() * 5);
    // The first element is written before the loop so that separators fall only between elements.
    builder.append('[').append(array[start]);
    for (int i = (start + 1); i < end; i++) {
      builder.append(", ").append(array[i]);
    }
    builder.append(']');
    return builder.toString();
  }
}
