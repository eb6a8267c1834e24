/*
 * Builds a ModelConfig: build calls zbn on the builder, then applies ModelConfig.setDefaultMode to
 * the message held in zba, returning nothing.
 */
package app.proto2;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbtz;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbuf;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbvn;

public final class ResultBuilder extends zbtz implements zbvn {
    public final void build() {
        zbn();
        ModelConfig.setDefaultMode(((ModelConfig) zba));
    }

    public ResultBuilder(zbuf defaultInstance) {
        super(defaultInstance);
    }
}
