/*
 * Accepts 0, 1 and 2 and nothing else, so zba(3) is false. The DetectorOptions schema array
 * carries the shared INSTANCE.
 */
package app.proto2;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbuj;

public final class LevelVerifier2 implements zbuj {
    public static final LevelVerifier2 INSTANCE = new LevelVerifier2();

    @Override
    public final boolean zba(int number) {
        if (number != 0) {
            return number == 1 || number == 2;
        }
        return true;
    }
}
