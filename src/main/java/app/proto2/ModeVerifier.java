/*
 * Accepts only 0, 1 and 2 in zba; any other int, such as 3 or -1, is rejected.
 */
package app.proto2;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbuj;

public final class ModeVerifier implements zbuj {
    public static final ModeVerifier INSTANCE = new ModeVerifier();

    @Override
    public final boolean zba(int mode) {
        return mode == 0 || mode == 1 || mode == 2;
    }
}
