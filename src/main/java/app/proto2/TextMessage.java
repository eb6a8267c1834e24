/*
 * Defines a message type with a zbaiv header, a label, an enabled flag and two ints. Unlike most
 * of its siblings, its zbb code 4 returns a MessageWrapper rather than a MessageBuilder.
 */
package app.proto2;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbaiv;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbuf;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbvn;

public final class TextMessage extends zbuf implements zbvn {
    private static final TextMessage DEFAULT_INSTANCE = new TextMessage();
    private int bitField;
    private zbaiv header;
    private String label = "";
    private boolean enabled;
    private int count;
    private int size;

    static {
        zbuf.zbD(TextMessage.class, DEFAULT_INSTANCE);
    }

    // Runtime dispatch: 0 init state, 2 schema, 3 new instance, 4 builder, 5 default instance.
    @Override
    public final Object zbb(int method, Object p1, Object p2) {
        // Each code is reduced by one, so zbb(6) reaches case 5 and returns the shared default.
        switch (method - 1) {
            case 0:
                return Byte.valueOf((byte) 1);
            case 1:
            default:
                return null;
            case 2:
                // FirstModeVerifier.INSTANCE comes last here and accepts only 0 and 1.
                Object[] fieldInfo = {"", "", "", "", "", "", FirstModeVerifier.INSTANCE};
                return zbA(DEFAULT_INSTANCE, "", fieldInfo);
            case 3:
                return new TextMessage();
            case 4:
                return new MessageWrapper(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
        }
    }
}
