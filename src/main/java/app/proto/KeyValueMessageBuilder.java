/*
 * Builder over whatever a0_2 default instance is passed in; a() returns the inherited field a, and
 * clone() delegates to e_3, the same shape as KeySizeMessageBuilder.
 */
package app.proto;

public final class KeyValueMessageBuilder extends com.google.crypto.tink.shaded.protobuf.y_2 implements com.google.crypto.tink.shaded.protobuf.v0_2 {
    public KeyValueMessageBuilder(com.google.crypto.tink.shaded.protobuf.a0_2 defaultInstance) {
        super(defaultInstance);
    }

    @Override
    public final com.google.crypto.tink.shaded.protobuf.a0_2 a() {
        return this.a;
    }

    @Override
    public final Object clone() {
        return e_3();
    }
}
