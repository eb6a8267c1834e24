/*
 * Declares a message with a timestamp, a threshold starting at 0.5 on every new instance, and a
 * bit field. The default instance is built and registered at class load. zbb returns it, a new
 * instance, or a MessageBuilder around it.
 */
package app.proto2;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbuf;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbvn;

public final class ThresholdMessage extends zbuf implements zbvn {
    private long timestamp;
    /**
     * New instances from action 4, and the default itself, start at 0.5 rather than 0.
     */
    private float threshold = 0.5f;
    private int bitField;
    private static final ThresholdMessage DEFAULT_INSTANCE;

    public ThresholdMessage() {
    }

    public static ThresholdMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    static {
        DEFAULT_INSTANCE = new ThresholdMessage();
        zbuf.zbD(ThresholdMessage.class, DEFAULT_INSTANCE);
    }

    @Override
    public final Object zbb(int action, Object arg1, Object arg2) {
        switch (action - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] params = new Object[]{"", "", ""};
                return zbuf.zbA(DEFAULT_INSTANCE, "", params);
            case 3:
                return new ThresholdMessage();
            case 4:
                return new MessageBuilder(getDefaultInstance());
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }
}
