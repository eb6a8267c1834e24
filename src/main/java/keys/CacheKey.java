/*
 * Pair of nullable Long values copied from a KeyBuilder, with equals and hashCode over both so it
 * can serve as a hash key.
 */
package keys;

import util.ObjectUtils;

public final class CacheKey {

    public final Long first;
    public final Long second;

    /**
     * Values are read once, so later changes to the builder don't affect this key.
     */
    public CacheKey(KeyBuilder b) {
        first = b.first;
        second = b.second;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof CacheKey) {
            CacheKey that = (CacheKey) obj;
            return ObjectUtils.areEqual(second, that.second) && ObjectUtils.areEqual(first, that.first);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // A null part counts as 0, e.g. first 1 and second null give 31 * 1 + 0 = 31.
        int result = first != null ? first.hashCode() : 0;
        result = 31 * result + (second != null ? second.hashCode() : 0);
        return result;
    }
}
