/*
 * Defines a message type with a count, a zbdg and a nested ConfigMessage. It has no
 * getDefaultInstance, so its builder and zbb code 5 use DEFAULT_INSTANCE directly.
 */
package app.proto2;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbdg;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbuf;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbvn;

public final class SummaryMessage extends zbuf implements zbvn {
    private static final SummaryMessage DEFAULT_INSTANCE = new SummaryMessage();
    private int bitField;
    private int count;
    private zbdg first;
    private ConfigMessage second;

    static {
        zbuf.zbD(SummaryMessage.class, DEFAULT_INSTANCE);
    }

    // Runtime dispatch: 0 init state, 2 schema, 3 new instance, 4 builder, 5 default instance.
    @Override
    public final Object zbb(int method, Object p1, Object p2) {
        // zbb(1) maps to case 0 and returns a constant 1. Case 1 and unknown codes return null.
        switch (method - 1) {
            case 0:
                return Byte.valueOf((byte) 1);
            case 1:
            default:
                return null;
            case 2:
                // FourthModeVerifier.INSTANCE at index 2 accepts only 0 and 1.
                Object[] fieldInfo = {"", "", FourthModeVerifier.INSTANCE, "", ""};
                return zbA(DEFAULT_INSTANCE, "", fieldInfo);
            case 3:
                return new SummaryMessage();
            case 4:
                return new MessageBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
        }
    }
}
