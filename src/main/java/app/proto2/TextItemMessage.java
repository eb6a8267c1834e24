/*
 * Declares a message with a repeated boxes list, a bit field and text set to empty in the
 * constructor, with CountMessage.class in the array passed to zbuf.zbA. The default instance is
 * built and registered with zbuf.zbD at class load. zbb returns that default, a new instance or a
 * MessageBuilder wrapping it.
 */
package app.proto2;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbuf;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbun;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbvn;

public final class TextItemMessage extends zbuf implements zbvn {
    private zbun boxes = zbuf.zby();
    private int bitField;
    private String text;
    private static final TextItemMessage DEFAULT_INSTANCE;

    public TextItemMessage() {
        this.text = "";
    }

    public static TextItemMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    static {
        DEFAULT_INSTANCE = new TextItemMessage();
        zbuf.zbD(TextItemMessage.class, DEFAULT_INSTANCE);
    }

    @Override
    public final Object zbb(int action, Object arg1, Object arg2) {
        // Action 1 always reports byte 1; action 2 and any unlisted value return null.
        switch (action - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] params = new Object[]{"", "", CountMessage.class, ""};
                return zbuf.zbA(DEFAULT_INSTANCE, "", params);
            case 3:
                return new TextItemMessage();
            case 4:
                return new MessageBuilder(getDefaultInstance());
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }
}
