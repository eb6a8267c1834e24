/*
 * Defines a message type holding two zbix fields, a zbbk header and a zbafq, and ImageMessage
 * nests it as metadata. It keeps a per-instance memoizedInit byte: zbb code 0 returns it, and any
 * code outside 0 and 2 to 5 resets it to 0 or 1 according to whether p1 is null.
 */
package app.proto2;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbafq;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbbk;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbix;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbuf;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbvn;

public final class ScoreMessage extends zbuf implements zbvn {
    private static final ScoreMessage DEFAULT_INSTANCE = new ScoreMessage();
    private int bitField;
    private zbix first;
    private zbbk header;
    private zbix third;
    private zbafq second;
    /**
     * 2 marks a state that has not yet been written, because zbb only ever stores 0 or 1.
     */
    private byte memoizedInit = 2;

    static {
        zbuf.zbD(ScoreMessage.class, DEFAULT_INSTANCE);
    }

    public static ScoreMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    // Runtime dispatch: 0 init state, 2 schema, 3 new instance, 4 builder, 5 default instance;
    // any other value records the init state.
    @Override
    public final Object zbb(int method, Object p1, Object p2) {
        int op = method - 1;
        if (op != 0) {
            if (op != 2) {
                if (op != 3) {
                    if (op != 4) {
                        if (op != 5) {
                            // Example: zbb(7, new Object(), null) gives op 6, stores 1 and returns
                            // null, so zbb(1, ...) then returns 1.
                            this.memoizedInit = p1 == null ? (byte) 0 : (byte) 1;
                            return null;
                        }
                        return DEFAULT_INSTANCE;
                    }
                    // The builder wraps the shared default, not this instance.
                    return new MessageBuilder(getDefaultInstance());
                }
                return new ScoreMessage();
            }
            Object[] fieldInfo = {"", "", "", "", ""};
            return zbA(DEFAULT_INSTANCE, "", fieldInfo);
        }
        return Byte.valueOf(this.memoizedInit);
    }
}
