/*
 * Declares a message with a label, a repeated items list, a score and a bit field, with
 * TextItemMessage.class in the array passed to zbuf.zbA. Bytes are read through parseFrom, which
 * delegates to zbuf.zbu against the shared default instance. The parsed result is then read back
 * with getScore, getLabel and getItemsList.
 */
package app.proto2;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbtp;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbuf;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbun;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbuq;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbvn;

import java.util.List;

public final class ScoredTextMessage extends zbuf implements zbvn {
    private String label = "";
    private zbun items = zbuf.zby();
    private int bitField;
    private int score;
    private static final ScoredTextMessage DEFAULT_INSTANCE;

    public ScoredTextMessage() {
    }

    public static ScoredTextMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static ScoredTextMessage parseFrom(byte[] data, zbtp extensionRegistry) throws zbuq {
        // Casts zbu's result back to this type; a zbuq thrown by the call is not caught and
        // reaches the caller.
        return (ScoredTextMessage) zbuf.zbu(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public final int getScore() {
        return score;
    }

    /**
     * Returns the empty string from the field initializer, not null, when no label has been set.
     */
    public final String getLabel() {
        return label;
    }

    static {
        DEFAULT_INSTANCE = new ScoredTextMessage();
        zbuf.zbD(ScoredTextMessage.class, DEFAULT_INSTANCE);
    }

    @Override
    public final Object zbb(int action, Object arg1, Object arg2) {
        switch (action - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] params = new Object[]{"", "", "", "", TextItemMessage.class};
                return zbuf.zbA(DEFAULT_INSTANCE, "", params);
            case 3:
                return new ScoredTextMessage();
            case 4:
                return new MessageWrapper(getDefaultInstance());
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }

    /**
     * Returns the items field itself as a raw List, which compiles only because zbun is assignable
     * to List; callers get the stored list object, not a copy.
     */
    public final List getItemsList() {
        return items;
    }
}
