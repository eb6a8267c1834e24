/*
 * Wraps a zbub stream by handing it to the zbua superclass constructor and adds nothing else.
 */
package app.proto2;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbua;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbub;

public final class StreamWrapper extends zbua {
    public StreamWrapper(zbub stream) {
        super(stream);
    }
}
