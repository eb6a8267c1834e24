/*
 * Declares a message holding two repeated lists created through zbuf.zby, plus an integer kind and
 * a bit field. Its default instance is made once at class load and registered with zbuf.zbD. zbb
 * answers the numbered actions with a new instance, a MessageWrapper around the default, or the
 * default itself, and passes zbix.class to zbuf.zbA for action 3.
 */
package app.proto2;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbix;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbuf;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbun;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbvn;

public final class ElementMessage extends zbuf implements zbvn {
    /**
     * Both lists are filled by field initializers, so every instance, the default included, has
     * them set before the constructor body runs.
     */
    private zbun points = zbuf.zby();
    private zbun labels = zbuf.zby();
    private int bitField;
    private int kind;
    private static final ElementMessage DEFAULT_INSTANCE;

    public ElementMessage() {
    }

    public static ElementMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    static {
        DEFAULT_INSTANCE = new ElementMessage();
        zbuf.zbD(ElementMessage.class, DEFAULT_INSTANCE);
    }

    @Override
    public final Object zbb(int action, Object arg1, Object arg2) {
        switch (action - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] params = new Object[]{"", "", zbix.class, "", ""};
                return zbuf.zbA(DEFAULT_INSTANCE, "", params);
            case 3:
                return new ElementMessage();
            case 4:
                return new MessageWrapper(getDefaultInstance());
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }
}
