/*
 * Defines a message type with three part fields, of types zbee, zbek and zbeh. Its default
 * instance is created at class load, passed to zbuf.zbD, and served by getDefaultInstance and zbb
 * code 5.
 */
package app.proto2;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbee;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbeh;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbek;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbuf;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbvn;

public final class ResultMessage2 extends zbuf implements zbvn {
    private static final ResultMessage2 DEFAULT_INSTANCE = new ResultMessage2();
    private int bitField;
    private zbeh thirdPart;
    private zbek secondPart;
    private zbee firstPart;

    static {
        zbuf.zbD(ResultMessage2.class, DEFAULT_INSTANCE);
    }

    public static ResultMessage2 getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    // Runtime dispatch: 0 init state, 2 schema, 3 new instance, 4 builder, 5 default instance.
    @Override
    public final Object zbb(int method, Object p1, Object p2) {
        // Codes are lowered by one, so zbb(3) reaches case 2 and builds the schema. zbb(2), and
        // any code above 6 or below 1, returns null.
        switch (method - 1) {
            case 0:
                // Always 1 here, since no per-instance init state is kept, unlike in ScoreMessage.
                return Byte.valueOf((byte) 1);
            case 1:
            default:
                return null;
            case 2:
                Object[] fieldInfo = {"", "", "", ""};
                return zbA(DEFAULT_INSTANCE, "", fieldInfo);
            case 3:
                return new ResultMessage2();
            case 4:
                return new MessageBuilder(getDefaultInstance());
            case 5:
                return DEFAULT_INSTANCE;
        }
    }
}
