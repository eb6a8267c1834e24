/*
 * Declares a message with a label string (empty until set), a count and a bit field. Its shared
 * default instance is built and registered with zbuf.zbD at class load, and zbb serves numbered
 * actions from that instance. Action 5 hands back a MessageBuilder wrapping the default.
 */
package app.proto2;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbuf;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbvn;

public final class CountMessage extends zbuf implements zbvn {
    private String label = "";
    private int bitField;
    private int count;
    private static final CountMessage DEFAULT_INSTANCE;

    public CountMessage() {
    }

    public static CountMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    static {
        DEFAULT_INSTANCE = new CountMessage();
        zbuf.zbD(CountMessage.class, DEFAULT_INSTANCE);
    }

    @Override
    public final Object zbb(int action, Object arg1, Object arg2) {
        // Action 1 answers the constant byte 1 whatever the message holds, and action 3 passes a
        // three-entry array to zbuf.zbA; action 2 and unmatched values return null.
        switch (action - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] params = new Object[]{"", "", ""};
                return zbuf.zbA(DEFAULT_INSTANCE, "", params);
            case 3:
                return new CountMessage();
            case 4:
                return new MessageBuilder(getDefaultInstance());
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }
}
