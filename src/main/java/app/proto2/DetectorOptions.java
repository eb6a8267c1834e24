/*
 * Declares a message type whose field defaults come from initialisers, so the default instance
 * made at class load already carries them. zbb dispatches on a code to return the schema, a new
 * instance, a MessageBuilder or the shared default.
 */
package app.proto2;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbuf;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbvn;

public final class DetectorOptions extends zbuf implements zbvn {
    private static final DetectorOptions DEFAULT_INSTANCE = new DetectorOptions();
    private int bitField;
    private int maxDetections = -1;
    private float threshold = 0.3f;
    private int minCount = 5;
    private float ratio = 0.5f;
    private int mode = 1;
    private boolean enabled = true;
    private float confidence = 0.85f;
    private boolean trackingEnabled = true;
    private float score;

    static {
        zbuf.zbD(DetectorOptions.class, DEFAULT_INSTANCE);
    }

    // Runtime dispatch: 0 init state, 2 schema, 3 new instance, 4 builder, 5 default instance.
    @Override
    public final Object zbb(int method, Object p1, Object p2) {
        // Subtracting one maps zbb(6) to case 5 and the default instance. Case 1 shares the
        // default branch and returns null.
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 1:
            default:
                return null;
            case 2:
                // LevelVerifier2.INSTANCE sits at index 6 of this array, and it accepts only 0, 1
                // and 2.
                Object[] fieldInfo = {"", "", "", "", "", "", LevelVerifier2.INSTANCE, "", "", "", ""};
                return zbA(DEFAULT_INSTANCE, "", fieldInfo);
            case 3:
                return new DetectorOptions();
            case 4:
                return new MessageBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
        }
    }
}
