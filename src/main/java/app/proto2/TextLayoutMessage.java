/*
 * Declares a text layout message holding text, three repeated lists, a zbmk and a zbbe sub-value,
 * and a bit field. The constructor gives text and the lists starting values. The default instance
 * made at class load is registered with zbuf.zbD and then served by zbb.
 */
package app.proto2;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbbe;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbmk;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbuf;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbun;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbvn;

public final class TextLayoutMessage extends zbuf implements zbvn {
    private String text;
    private zbun lines;
    private zbun words;
    private zbun symbols;
    private int bitField;
    private zbmk bounds;
    private zbbe geometry;
    private static final TextLayoutMessage DEFAULT_INSTANCE;

    /**
     * Only text and the three lists get values here; bounds and geometry stay null and bitField
     * stays 0 on a new instance.
     */
    public TextLayoutMessage() {
        this.text = "";
        this.lines = zbuf.zby();
        this.words = zbuf.zby();
        this.symbols = zbuf.zby();
    }

    public static TextLayoutMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    static {
        DEFAULT_INSTANCE = new TextLayoutMessage();
        zbuf.zbD(TextLayoutMessage.class, DEFAULT_INSTANCE);
    }

    @Override
    public final Object zbb(int action, Object arg1, Object arg2) {
        // Action 5 wraps the default in a MessageWrapper; actions other than 1 and 3 to 6 return
        // null.
        switch (action - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] params = new Object[]{"", "", "", "", "", "", ""};
                return zbuf.zbA(DEFAULT_INSTANCE, "", params);
            case 3:
                return new TextLayoutMessage();
            case 4:
                return new MessageWrapper(getDefaultInstance());
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }
}
