/*
 * Mutable holder of the two nullable Long values a CacheKey is built from.
 */
package keys;

public final class KeyBuilder {

    public Long first;
    public Long second;
}
