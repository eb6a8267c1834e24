/*
 * Collects records into a ResultEditor. addRequest passes in a RecordEditor taken from a
 * RequestBuilder, and addRecord sets a ModelConfig taken from a ResultBuilder; both call zbn()
 * first.
 */
package app.proto2;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbtz;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbuf;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbvn;

public final class ResultBuilder2 extends zbtz implements zbvn {
    public final void addRequest(RequestBuilder requestBuilder) {
        zbn();
        // requestBuilder.zbk() must yield a RecordEditor, otherwise the cast throws
        // ClassCastException.
        ResultEditor.addRecord((ResultEditor) this.zba, (RecordEditor) requestBuilder.zbk());
    }

    public final void addRecord(ResultBuilder resultBuilder) {
        zbn();
        ResultEditor.setModelConfig((ResultEditor) this.zba, (ModelConfig) resultBuilder.zbk());
    }

    public ResultBuilder2(zbuf defaultInstance) {
        super(defaultInstance);
    }
}
