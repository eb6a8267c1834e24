/*
 * Fills a RecordEditor held in the inherited zba field. Each add method calls zbn first, then
 * hands the zbk() result of its argument to a RecordEditor setter. ResultBuilder2.addRequest later
 * takes this builder's zbk() as a RecordEditor.
 */
package app.proto2;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbbb;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbbe;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbiu;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbix;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbua;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbub;

public final class RequestBuilder extends zbua {
    public final void addItem(zbiu item) {
        // zbn comes before the cast and the edit in every add method. this.zba must be a
        // RecordEditor, or the cast throws ClassCastException.
        zbn();
        RecordEditor.setItem((RecordEditor) this.zba, (zbix) item.zbk());
    }

    public final void addPair(zbbb pair) {
        zbn();
        RecordEditor.setPair((RecordEditor) this.zba, (zbbe) pair.zbk());
    }

    public final void addAction(ModeBuilder modeBuilder) {
        zbn();
        RecordEditor.setMode((RecordEditor) this.zba, (ModeMessage) modeBuilder.zbk());
    }

    public RequestBuilder(zbub defaultInstance) {
        super(defaultInstance);
    }
}
