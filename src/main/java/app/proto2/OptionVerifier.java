/*
 * Accepts only the values 0, 1 and 2 in zba, returning false for every other int, such as 3.
 */
package app.proto2;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbuj;

public final class OptionVerifier implements zbuj {
    public static final OptionVerifier INSTANCE = new OptionVerifier();

    @Override
    public final boolean zba(int option) {
        return option == 0 || option == 1 || option == 2;
    }
}
