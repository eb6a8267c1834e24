/*
 * Defines a message type with a name, a zbnw payload, an enabled flag, a zblm config and a
 * per-instance memoizedInit byte. zbb code 0 reports that byte. Codes 2 to 5 return the schema, a
 * new instance, a MessageBuilder and the default instance. Any other code stores 0 or 1 in the
 * byte according to whether p1 is null.
 */
package app.proto2;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zblm;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbnw;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbuf;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbvn;

public final class SettingsMessage extends zbuf implements zbvn {
    private static final SettingsMessage DEFAULT_INSTANCE = new SettingsMessage();
    private int bitField;
    private String name = "";
    private zbnw payload;
    private boolean enabled;
    private zblm config;
    /**
     * The initial 2 can only be read before zbb has first written 0 or 1.
     */
    private byte memoizedInit = 2;

    static {
        zbuf.zbD(SettingsMessage.class, DEFAULT_INSTANCE);
    }

    public static SettingsMessage getDefaultInstance() {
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
                            // op 1, reached by zbb(2), lands here as well, so it both records the
                            // state and returns null.
                            this.memoizedInit = p1 == null ? (byte) 0 : (byte) 1;
                            return null;
                        }
                        return DEFAULT_INSTANCE;
                    }
                    return new MessageBuilder(getDefaultInstance());
                }
                return new SettingsMessage();
            }
            Object[] fieldInfo = {"", "", "", "", ""};
            return zbA(DEFAULT_INSTANCE, "", fieldInfo);
        }
        return Byte.valueOf(this.memoizedInit);
    }
}
