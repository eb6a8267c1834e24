/*
 * Declares a message with a mode, a second integer starting at 2, a description and a bit field.
 * Changes go through a ModeBuilder, obtained from newBuilder or from zbb action 5.
 * FiveValueVerifier.INSTANCE travels in the array passed to zbuf.zbA with the default instance.
 */
package app.proto2;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbuf;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbvn;

public final class ModeMessage extends zbuf implements zbvn {
    private int defaultMode = 2;
    private int mode;
    private int bitField;
    private String description;
    private static final ModeMessage DEFAULT_INSTANCE;

    public ModeMessage() {
        this.description = "";
    }

    static {
        DEFAULT_INSTANCE = new ModeMessage();
        zbuf.zbD(ModeMessage.class, DEFAULT_INSTANCE);
    }

    /**
     * The cast expects zbq on the default to yield a ModeBuilder, the type zbb creates for action
     * 5.
     */
    public static ModeBuilder newBuilder() {
        return (ModeBuilder) DEFAULT_INSTANCE.zbq();
    }

    public static void setMode(ModeMessage message, int value) {
        // Stores value minus one and sets bit 1 of bitField, so setMode(m, 3) leaves mode at 2 and
        // makes bitField odd.
        message.mode = value - 1;
        message.bitField |= 1;
    }

    @Override
    public final Object zbb(int action, Object arg1, Object arg2) {
        switch (action - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] params = new Object[]{"", "", FiveValueVerifier.INSTANCE, "", ""};
                return zbuf.zbA(DEFAULT_INSTANCE, "", params);
            case 3:
                return new ModeMessage();
            case 4:
                return new ModeBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }
}
