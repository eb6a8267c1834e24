/*
 * Defines a message type whose single shared default instance is built at class load and handed to
 * zbuf.zbD. zbb then serves that instance, a fresh instance, a MessageWrapper builder or the
 * schema, chosen by the code it is given.
 */
package app.proto2;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbaiv;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbuf;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbvn;

public final class ConfigMessage extends zbuf implements zbvn {
    private static final ConfigMessage DEFAULT_INSTANCE = new ConfigMessage();
    private int bitField;
    private String label = "";
    private zbaiv header;
    private int count;
    /**
     * The field initialiser runs for every instance, including DEFAULT_INSTANCE, so the default
     * instance carries threshold 93 as well.
     */
    private int threshold = 93;

    static {
        zbuf.zbD(ConfigMessage.class, DEFAULT_INSTANCE);
    }

    public static ConfigMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    // Runtime dispatch: 0 init state, 2 schema, 3 new instance, 4 builder, 5 default instance.
    @Override
    public final Object zbb(int method, Object p1, Object p2) {
        // Codes are shifted down by one before the checks, so zbb(3) yields op 2 and returns the
        // schema, while zbb(1) yields op 0.
        int op = method - 1;
        if (op != 0) {
            if (op != 2) {
                if (op != 3) {
                    if (op != 4) {
                        if (op != 5) {
                            // op 1 and every unlisted code, including negatives, fall through to
                            // null and change no state.
                            return null;
                        }
                        return DEFAULT_INSTANCE;
                    }
                    return new MessageWrapper(getDefaultInstance());
                }
                return new ConfigMessage();
            }
            Object[] fieldInfo = {"", "", "", "", ""};
            return zbA(DEFAULT_INSTANCE, "", fieldInfo);
        }
        return (byte) 1;
    }
}
