/*
 * Declares a message with a name, a repeated entries list, a boolean flag and a bit field. The
 * list starts from zbuf.zby and the name as an empty string, so neither field of a new instance is
 * null. The default instance is built once at class load, registered with zbuf.zbD, and served by
 * zbb.
 */
package app.proto2;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbuf;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbun;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbvn;

public final class FlaggedNameMessage extends zbuf implements zbvn {
    private String name = "";
    private zbun entries = zbuf.zby();
    private int bitField;
    private boolean flag;
    private static final FlaggedNameMessage DEFAULT_INSTANCE;

    public FlaggedNameMessage() {
    }

    public static FlaggedNameMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    static {
        DEFAULT_INSTANCE = new FlaggedNameMessage();
        zbuf.zbD(FlaggedNameMessage.class, DEFAULT_INSTANCE);
    }

    @Override
    public final Object zbb(int action, Object arg1, Object arg2) {
        switch (action - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] params = new Object[]{"", "", "", ""};
                return zbuf.zbA(DEFAULT_INSTANCE, "", params);
            case 3:
                return new FlaggedNameMessage();
            case 4:
                // Action 5 builds a MessageWrapper from the numbers 7 and 0 instead of passing
                // this class's default instance.
                return new MessageWrapper(7, 0);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }
}
