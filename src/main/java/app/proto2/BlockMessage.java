/*
 * Declares a message type with a bit field and an untyped content value. Its single shared default
 * instance is created and registered with zbuf.zbD when the class loads. zbb then answers numbered
 * actions by returning a constant byte, the result of zbuf.zbA, a fresh instance, a MessageWrapper
 * around the default, or the default itself.
 */
package app.proto2;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbuf;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbvn;

public final class BlockMessage extends zbuf implements zbvn {
    private int bitField = 0;
    private Object content;
    private static final BlockMessage DEFAULT_INSTANCE;

    public BlockMessage() {
    }

    public static BlockMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    static {
        DEFAULT_INSTANCE = new BlockMessage();
        zbuf.zbD(BlockMessage.class, DEFAULT_INSTANCE);
    }

    @Override
    public final Object zbb(int action, Object arg1, Object arg2) {
        // The switch is on action minus one, so action 4 lands in case 3 and yields a new
        // BlockMessage; action 2, or any value other than 1 and 3 to 6, returns null.
        switch (action - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] params = new Object[]{"", "", Timestamps.class, TimestampMessage.class};
                return zbuf.zbA(DEFAULT_INSTANCE, "", params);
            case 3:
                return new BlockMessage();
            case 4:
                return new MessageWrapper(getDefaultInstance());
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }
}
