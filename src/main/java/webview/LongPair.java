/*
 * Holds two immutable long values; the constructor's parameters are named scrollX and scrollY.
 */
package webview;

/**
 * Pair of long values.
 */
public final class LongPair {
	public final long first;
	public final long second;

	public LongPair(long scrollX, long scrollY) {
		first = scrollX;
		second = scrollY;
	}
}
