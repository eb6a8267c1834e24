/*
 * Accepts only the numbers 0 and 1: zba(0) and zba(1) return true, while zba(2) or zba(-1) return
 * false. TextMessage's schema holds the shared INSTANCE.
 */
package app.proto2;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbuj;

public final class FirstModeVerifier implements zbuj {
    public static final FirstModeVerifier INSTANCE = new FirstModeVerifier();

    @Override
    public final boolean zba(int number) {
        if (number != 0) {
            return number == 1;
        }
        return true;
    }
}
