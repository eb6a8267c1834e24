/*
 * Defines a message type that nests a ScoreMessage beside zbbe, zbbk and a rotated flag. Unlike
 * the plain messages here, it keeps a per-instance memoizedInit byte: zbb code 0 reads it, and any
 * code outside 0 and 2 to 5 overwrites it according to whether p1 is null.
 */
package app.proto2;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbbe;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbbk;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbuf;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbvn;

public final class ImageMessage extends zbuf implements zbvn {
    private static final ImageMessage DEFAULT_INSTANCE = new ImageMessage();
    private int bitField;
    private zbbe header;
    private boolean rotated;
    private zbbk pixels;
    private ScoreMessage metadata;
    /**
     * Starts at 2, a value the writes in zbb never produce, since they store only 0 or 1.
     */
    private byte memoizedInit = 2;

    static {
        zbuf.zbD(ImageMessage.class, DEFAULT_INSTANCE);
    }

    public static ImageMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    // Runtime dispatch: 0 init state, 2 schema, 3 new instance, 4 builder, 5 default instance;
    // any other value records the init state.
    @Override
    public final Object zbb(int method, Object p1, Object p2) {
        int op = method - 1;
        if (op != 0) {
            if (op != 2) {
                if (op != 3) {
                    if (op != 4) {
                        if (op != 5) {
                            // For example, zbb(2, null, null) gives op 1 and stores 0, so a later
                            // zbb(1, ...) returns 0. A non-null p1 stores 1 instead.
                            this.memoizedInit = p1 == null ? (byte) 0 : (byte) 1;
                            return null;
                        }
                        return DEFAULT_INSTANCE;
                    }
                    return new MessageBuilder(getDefaultInstance());
                }
                return new ImageMessage();
            }
            Object[] fieldInfo = {"", "", "", "", ""};
            return zbA(DEFAULT_INSTANCE, "", fieldInfo);
        }
        // Boxed from the instance field, so each object answers for itself rather than returning a
        // shared constant.
        return Byte.valueOf(this.memoizedInit);
    }
}
