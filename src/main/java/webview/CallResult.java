package webview;

import rd.g_2;
import rd.h_2;

/**
 * Splits a raw result into its value, its error and whether it failed.
 */
public final class CallResult {
	public final Object rawValue;
	public final Object value;
	public final Throwable error;
	public final boolean isFailure;

	public CallResult(Object aRawValue) {
		rawValue = aRawValue;
		// A g_2 result marks failure, so value is null; otherwise value is rawValue.
		boolean failed = (rawValue instanceof g_2);
		value = failed ? null : rawValue;
		error = h_2.a(rawValue);
		isFailure = failed;
	}

}
