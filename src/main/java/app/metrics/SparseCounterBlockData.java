/*
 * Has data when cellCounts holds any entry; cellCounts must be set first, or hasData throws.
 */
package app.metrics;

import android.util.SparseIntArray;

public final class SparseCounterBlockData implements BlockData {

  public SparseIntArray cellCounts;

  @Override
  public boolean hasData() {
    return cellCounts.size() > 0;
  }
}
