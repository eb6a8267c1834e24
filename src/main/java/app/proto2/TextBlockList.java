/*
 * Declares a message holding a repeated blocks list assigned from zbuf.zby in the constructor,
 * with TextBlock.class in the array passed to zbuf.zbA. Its default instance is built and
 * registered at class load.
 */
package app.proto2;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbuf;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbun;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbvn;

public final class TextBlockList extends zbuf implements zbvn {
    private static final TextBlockList DEFAULT_INSTANCE;
    /**
     * Assigned in the constructor rather than at declaration, so the default instance also gets a
     * zby result.
     */
    private zbun blocks;

    public TextBlockList() {
        this.blocks = zbuf.zby();
    }

    static {
        DEFAULT_INSTANCE = new TextBlockList();
        zbuf.zbD(TextBlockList.class, DEFAULT_INSTANCE);
    }

    public static TextBlockList getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object zbb(int action, Object arg1, Object arg2) {
        switch (action - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] args = new Object[]{"", TextBlock.class};
                return zbuf.zbA(DEFAULT_INSTANCE, "", args);
            case 3:
                return new TextBlockList();
            case 4:
                // Code 20 matches the third check in MessageBuilder, seeding the builder with this
                // class's default instance.
                return new MessageBuilder(20, 0);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }
}
