/*
 * Extends zbtz around a message default instance, either taken directly or picked by a type code.
 */
package app.proto2;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbtz;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbuf;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbvn;

public final class MessageWrapper extends zbtz implements zbvn {
    public MessageWrapper(int type) {
        // Only type 1 selects ModeB; any other value, such as 0 or 2, selects ModeA.
        super(type != 1 ? ModeA.getDefaultInstance() : ModeB.getDefaultInstance());
    }

    public MessageWrapper(zbuf defaultInstance) {
        super(defaultInstance);
    }

    public MessageWrapper(int type, int variant) {
        // Type 7 selects FlaggedNameMessage, and every other type selects FlaggedNameListMessage.
        super(type != 7 ? FlaggedNameListMessage.getDefaultInstance() : FlaggedNameMessage.getDefaultInstance());
    }
}
