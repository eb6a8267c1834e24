/*
 * Wraps an int array as a value object with element-wise equality, a list-style hash and a
 * bracketed text form. Serialization passes through writeReplace on the way out and readResolve on
 * the way in, so a zero-length result comes back as the shared EMPTY instance. length is captured
 * once in the constructor, and every loop and check uses it rather than values.length.
 */
package collect.ints;

import java.io.Serializable;
import java.util.Arrays;

import bounds.Preconditions;

public final class ImmutableIntArray implements Serializable {
  public static final ImmutableIntArray EMPTY = new ImmutableIntArray(new int[0]);
  public final int length;

  public final int[] values;

  /**
   * Keeps the caller's array itself rather than a copy, so later writes to that array show through
   * this object; length is fixed here.
   */
  public ImmutableIntArray(int[] values) {
    length = values.length;
    this.values = values;
  }

  @Override
  public final boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof ImmutableIntArray)) {
      return false;
    }
    ImmutableIntArray other = (ImmutableIntArray) obj;
    // Differing lengths end the comparison before any element is read.
    if (length != other.length) {
      return false;
    }
    for (int i = 0; i < length; i++) {
      Preconditions.checkElementIndex(i, length);
      int value = values[i];
      Preconditions.checkElementIndex(i, other.length);
      if (value != other.values[i]) {
        return false;
      }
    }
    return true;
  }

  @Override
  public final int hashCode() {
    // Same 31-multiplier scheme as java.util.Arrays.hashCode: for [1, 2] it gives (1*31+1)*31+2 =
    // 994, and an empty array gives 1.
    int hash = 1;
    for (int i = 0; i < length; i++) {
      hash *= 31;
      hash += (values[i]);
    }
    return hash;
  }

  public Object readResolve() {
    // A deserialized instance with length 0 is replaced by EMPTY, so equal empty arrays share one
    // object after reading.
    return length == 0 ? EMPTY : this;
  }

  @Override
  public final String toString() {
    if (length == 0) {
      return "[]";
    }
    // Capacity is a guess of five characters per element; the builder grows if values print
    // longer.
    StringBuilder builder = new StringBuilder(length * 5);
    builder.append('[').append(values[0]);
    for (int i = 1; i < length; i++) {
      builder.append(", ").append(values[i]);
    }
    builder.append(']');
    return builder.toString();
  }

  /**
   * Serializes a copy holding only the first length elements when length is smaller than the
   * backing array, and otherwise this object.
   */
  public Object writeReplace() {
    if (length < values.length) {
      return new ImmutableIntArray(Arrays.copyOfRange(values, 0, length));
    }
    return this;
  }
}
