/*
 * Builds a ModeMessage: setMode first calls zbn on the builder, then writes the value into the
 * message held in zba through ModeMessage.setMode.
 */
package app.proto2;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbtz;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbuf;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbvn;

public final class ModeBuilder extends zbtz implements zbvn {
    public final void setMode(int value) {
        this.zbn();
        ModeMessage.setMode(((ModeMessage) this.zba), value);
    }

    public ModeBuilder(zbuf defaultInstance) {
        super(defaultInstance);
    }
}
