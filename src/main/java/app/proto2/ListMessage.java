/*
 * Defines a message type with one repeated field, items, which starts from zbuf.zby(). Its schema
 * pairs the field with ItemMessage.class, and zbb code 4 builds through MessageBuilder(25, null).
 */
package app.proto2;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbuf;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbun;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbvn;

public final class ListMessage extends zbuf implements zbvn {
    private static final ListMessage DEFAULT_INSTANCE;
    private zbun items = zbuf.zby();

    static {
        // DEFAULT_INSTANCE is assigned before zbD is called, so getDefaultInstance and zbb code 5
        // return the very object passed to zbD.
        ListMessage listMessage = new ListMessage();
        DEFAULT_INSTANCE = listMessage;
        zbuf.zbD(ListMessage.class, listMessage);
    }

    public static ListMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    // Runtime dispatch: 0 init state, 2 schema, 3 new instance, 4 builder, 5 default instance.
    @Override
    public final Object zbb(int method, Object p1, Object p2) {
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
                    // Unlike the sibling messages, this builder is not given the default instance;
                    // only the int and a null go in.
                    return new MessageBuilder(25, null);
                }
                return new ListMessage();
            }
            Object[] fieldInfo = {"", ItemMessage.class};
            return zbA(DEFAULT_INSTANCE, "", fieldInfo);
        }
        return (byte) 1;
    }
}
