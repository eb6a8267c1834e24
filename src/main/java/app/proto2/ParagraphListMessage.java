/*
 * Declares a message whose only field is a repeated paragraphs list started from zbuf.zby.
 * ParagraphMessage.class travels in the array given to zbuf.zbA. Its default instance is created
 * and registered with zbuf.zbD at class load, and zbb serves it for the numbered actions.
 */
package app.proto2;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbuf;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbun;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbvn;

public final class ParagraphListMessage extends zbuf implements zbvn {
    private zbun paragraphs = zbuf.zby();
    private static final ParagraphListMessage DEFAULT_INSTANCE;

    public ParagraphListMessage() {
    }

    public static ParagraphListMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    static {
        DEFAULT_INSTANCE = new ParagraphListMessage();
        zbuf.zbD(ParagraphListMessage.class, DEFAULT_INSTANCE);
    }

    @Override
    public final Object zbb(int action, Object arg1, Object arg2) {
        switch (action - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] params = new Object[]{"", ParagraphMessage.class};
                return zbuf.zbA(DEFAULT_INSTANCE, "", params);
            case 3:
                return new ParagraphListMessage();
            case 4:
                // Code 17 matches none of the 18, 19 or 20 checks in MessageBuilder, so the
                // builder lands on ParagraphListMessage's own default instance.
                return new MessageBuilder(17, 0);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }
}
