/*
 * Defines a message type that bundles an enabled flag with seven sub-messages, from
 * ParagraphListMessage to ModelExtras. Its shared default instance is made at class load, passed
 * to zbuf.zbD, and served by getDefaultInstance and zbb code 5.
 */
package app.proto2;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbuf;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbvn;

public final class ModelMessage extends zbuf implements zbvn {
    private static final ModelMessage DEFAULT_INSTANCE = new ModelMessage();
    private int bitField;
    private boolean enabled;
    private ParagraphListMessage partA;
    private ItemList partB;
    private ThresholdMessage partC;
    private FlaggedNameListMessage partD;
    private Counters partE;
    private FlagMessage partF;
    private ModelExtras partG;

    static {
        zbuf.zbD(ModelMessage.class, DEFAULT_INSTANCE);
    }

    public static ModelMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    // Runtime dispatch: 0 init state, 2 schema, 3 new instance, 4 builder, 5 default instance.
    @Override
    public final Object zbb(int method, Object p1, Object p2) {
        // The code is reduced by one before switching, so zbb(4) reaches case 3 and a fresh
        // ModelMessage, while zbb(2) reaches case 1 and null.
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 1:
            default:
                return null;
            case 2:
                // The array is built anew on every schema request, and zbA receives it together
                // with DEFAULT_INSTANCE.
                Object[] fieldInfo = {"", "", "", "", "", "", "", "", ""};
                return zbA(DEFAULT_INSTANCE, "", fieldInfo);
            case 3:
                return new ModelMessage();
            case 4:
                return new MessageBuilder(getDefaultInstance());
            case 5:
                return DEFAULT_INSTANCE;
        }
    }
}
