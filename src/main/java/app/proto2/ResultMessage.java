/*
 * Declares a message with a version, a bit field, header, body, extra and meta sub-values, and a
 * cached initialization byte. ModeVerifier.INSTANCE travels in the array passed to zbuf.zbA.
 * Unlike the sibling types, zbb's action 1 reports the cached byte rather than a constant, and
 * every unmatched action rewrites that byte from arg1.
 */
package app.proto2;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbafq;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbdy;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbja;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbuf;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbvn;

public final class ResultMessage extends zbuf implements zbvn {
    private int version;
    private int bitField;
    private zbafq header;
    private zbja body;
    private FlagMessage2 extra;
    /**
     * Starts at 2, distinct from the 0 and 1 the default branch writes, so action 1 returns 2
     * until a default-branch call has run.
     */
    private byte memoizedIsInitialized = 2;
    private zbdy meta;
    private static final ResultMessage DEFAULT_INSTANCE;

    public ResultMessage() {
    }

    static {
        DEFAULT_INSTANCE = new ResultMessage();
        zbuf.zbD(ResultMessage.class, DEFAULT_INSTANCE);
    }

    @Override
    public final Object zbb(int action, Object arg1, Object arg2) {
        switch (action - 1) {
            case 0:
                return memoizedIsInitialized;
            case 2:
                Object[] params = new Object[]{"", "", "", "", ModeVerifier.INSTANCE, "", ""};
                return zbuf.zbA(DEFAULT_INSTANCE, "", params);
            case 3:
                return new ResultMessage();
            case 4:
                return new MessageWrapper(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            // Action 2 reaches here, as does any unlisted action such as 7; zbb(2, null, null)
            // stores 0 and zbb(2, x, null) stores 1, each then returning null.
            default:
                // Remembers whether the message was found to be initialized
                memoizedIsInitialized = arg1 == null ? (byte) 0 : (byte) 1;
                return null;
        }
    }
}
