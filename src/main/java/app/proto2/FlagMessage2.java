/*
 * Defines a message type that holds a ModeA, a zbaiv header, a label and a flag. Its shared
 * default instance is created at class load, passed to zbuf.zbD, and returned by
 * getDefaultInstance and by zbb code 5.
 */
package app.proto2;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbaiv;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbuf;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbvn;

public final class FlagMessage2 extends zbuf implements zbvn {
    private static final FlagMessage2 DEFAULT_INSTANCE = new FlagMessage2();
    private int bitField;
    private ModeA mode;
    private zbaiv header;
    private String label = "";
    private boolean enabled;

    static {
        zbuf.zbD(FlagMessage2.class, DEFAULT_INSTANCE);
    }

    public static FlagMessage2 getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    // Runtime dispatch: 0 init state, 2 schema, 3 new instance, 4 builder, 5 default instance.
    @Override
    public final Object zbb(int method, Object p1, Object p2) {
        // The incoming code is lowered by one, so zbb(5) gives op 4 and a MessageWrapper built
        // around the default instance.
        int op = method - 1;
        if (op != 0) {
            if (op != 2) {
                if (op != 3) {
                    if (op != 4) {
                        if (op != 5) {
                            // op 1, and any code outside 0 and 2 to 5, ends here with null and
                            // changes no state.
                            return null;
                        }
                        return DEFAULT_INSTANCE;
                    }
                    return new MessageWrapper(getDefaultInstance());
                }
                return new FlagMessage2();
            }
            Object[] fieldInfo = {"", "", "", "", ""};
            return zbA(DEFAULT_INSTANCE, "", fieldInfo);
        }
        return (byte) 1;
    }
}
