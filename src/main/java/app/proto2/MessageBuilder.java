/*
 * Creates builders from small integer codes: each constructor resolves its code to one message
 * type's default instance and hands that to the zbtz superclass, while the one-argument form takes
 * the instance directly.
 */
package app.proto2;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbtz;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbuf;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbvn;

public final class MessageBuilder extends zbtz implements zbvn {
    public MessageBuilder(int type) {
        // Code 5 selects ElementDetails and 6 selects Measurement; every other value, 0 and
        // negatives included, falls through to ItemList.
        super(type == 5 ? ElementDetails.getDefaultInstance()
                : type == 6 ? Measurement.getDefaultInstance()
                : ItemList.getDefaultInstance());
    }

    public MessageBuilder(int type, int variant) {
        // ParagraphListMessage passes 17, which matches none of 18, 19 or 20 and so reaches the
        // final ParagraphListMessage branch.
        super(type == 18 ? ParagraphMessage.getDefaultInstance()
                : type == 19 ? TextBlock.getDefaultInstance()
                : type == 20 ? TextBlockList.getDefaultInstance()
                : ParagraphListMessage.getDefaultInstance());
    }

    public MessageBuilder(int type, Object ignored) {
        // Only 26 selects ItemMessage; any other code gives ListMessage.
        super(type != 26 ? ListMessage.getDefaultInstance() : ItemMessage.getDefaultInstance());
    }

    public MessageBuilder(zbuf defaultInstance) {
        super(defaultInstance);
    }
}
