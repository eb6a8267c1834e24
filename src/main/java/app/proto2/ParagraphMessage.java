/*
 * Declares a message with a bit field, a line count starting at 0, text set to empty in the
 * constructor and an untyped payload. TextBlockList.class travels in the array passed to zbuf.zbA.
 * The shared default is built and registered at class load.
 */
package app.proto2;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbuf;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbvn;

public final class ParagraphMessage extends zbuf implements zbvn {
    private int bitField;
    private int lineCount = 0;
    private String text;
    private Object payload;
    private static final ParagraphMessage DEFAULT_INSTANCE;

    public ParagraphMessage() {
        this.text = "";
    }

    static {
        DEFAULT_INSTANCE = new ParagraphMessage();
        zbuf.zbD(ParagraphMessage.class, DEFAULT_INSTANCE);
    }

    public static ParagraphMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object zbb(int operation, Object arg1, Object arg2) {
        // Operation 1 returns byte 1, 4 a new instance, 5 a builder and 6 the default; 2 and
        // anything else return null.
        switch (operation - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] args = new Object[]{"", "", "", "", TextBlockList.class};
                return zbuf.zbA(DEFAULT_INSTANCE, "", args);
            case 3:
                return new ParagraphMessage();
            case 4:
                // Code 18 meets the first check in MessageBuilder(int, int), so the builder is
                // seeded with this class's own default instance.
                return new MessageBuilder(18, 0);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }
}
