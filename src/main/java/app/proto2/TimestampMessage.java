/*
 * Defines a message type that pairs a long timestamp with a repeated values list, which each
 * instance starts from zbuf.zby(). Its default instance is built at class load, passed to
 * zbuf.zbD, and returned by getDefaultInstance and zbb code 5.
 */
package app.proto2;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbuf;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbun;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbvn;

public final class TimestampMessage extends zbuf implements zbvn {
    private static final TimestampMessage DEFAULT_INSTANCE = new TimestampMessage();
    private int bitField;
    private long timestamp;
    /**
     * The list is initialised per instance, so DEFAULT_INSTANCE also gets its list from zby before
     * zbD receives it.
     */
    private zbun values = zbuf.zby();

    static {
        zbuf.zbD(TimestampMessage.class, DEFAULT_INSTANCE);
    }

    public static TimestampMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    // Runtime dispatch: 0 init state, 2 schema, 3 new instance, 4 builder, 5 default instance.
    @Override
    public final Object zbb(int method, Object p1, Object p2) {
        // Lowering by one means zbb(3) gives op 2 and the three-entry schema, while zbb(2) gives
        // op 1 and null.
        int op = method - 1;
        if (op != 0) {
            if (op != 2) {
                if (op != 3) {
                    if (op != 4) {
                        if (op != 5) {
                            return null;
                        }
                        return DEFAULT_INSTANCE;
                    }
                    return new MessageBuilder(getDefaultInstance());
                }
                return new TimestampMessage();
            }
            Object[] fieldInfo = {"", "", ""};
            return zbA(DEFAULT_INSTANCE, "", fieldInfo);
        }
        return (byte) 1;
    }
}
