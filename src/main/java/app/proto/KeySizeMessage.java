/*
 * Protocol buffer message with two int fields on the shaded protobuf runtime in
 * com.google.crypto.tink: keySize_ under field number 2 and version_ under field number 3. The
 * static block creates one shared DEFAULT_INSTANCE and hands it to a0_2.x, and newBuilder and
 * parseFrom both start from that instance. The runtime reaches the rest of the message through
 * l(int), which returns a value chosen by its argument.
 */
package app.proto;

import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;

public final class KeySizeMessage extends com.google.crypto.tink.shaded.protobuf.a0_2 {
    private static final KeySizeMessage DEFAULT_INSTANCE;
    public static final int KEY_SIZE_FIELD_NUMBER = 2;
    /**
     * volatile so that a parser published by one thread in l(7) is seen fully built by threads
     * that skip the lock.
     */
    private static volatile com.google.crypto.tink.shaded.protobuf.b1_2 PARSER = null;
    public static final int VERSION_FIELD_NUMBER = 3;
    private int keySize_;
    private int version_;

    static {
        KeySizeMessage keySizeMessage = new KeySizeMessage();
        DEFAULT_INSTANCE = keySizeMessage;
        com.google.crypto.tink.shaded.protobuf.a0_2.x(KeySizeMessage.class, keySizeMessage);
    }

    public KeySizeMessage() {
    }

    /**
     * Writes the field directly on the given message rather than through an instance method.
     */
    public static void setKeySize(KeySizeMessage message, int keySize) {
        message.keySize_ = keySize;
    }

    public static KeySizeMessageBuilder newBuilder() {
        return (KeySizeMessageBuilder) DEFAULT_INSTANCE.k();
    }

    public static KeySizeMessage parseFrom(com.google.crypto.tink.shaded.protobuf.k_2 bytes, com.google.crypto.tink.shaded.protobuf.s_2 extensionRegistry) throws InvalidProtocolBufferException {
        return (KeySizeMessage) com.google.crypto.tink.shaded.protobuf.a0_2.v(DEFAULT_INSTANCE, bytes, extensionRegistry);
    }

    public final int getKeySize() {
        return this.keySize_;
    }

    /**
     * Dispatches on i: 1 returns the byte 1, 2 returns null, 3 an f1_2 built over the field names
     * keySize_ then version_, 4 a new empty message, 5 a new builder and 6 the default instance. 7
     * returns the shared parser, created once under the class lock. 0 throws a
     * NullPointerException, and any other value throws an UnsupportedOperationException.
     */
    @Override
    public final Object l(int i) {
        if (i == 0) {
            throw null;
        }
        int method = i - 1;
        if (method != 0) {
            if (method == 1) {
                return null;
            }
            if (method != 2) {
                if (method != 3) {
                    if (method == 4) {
                        return new KeySizeMessageBuilder(DEFAULT_INSTANCE);
                    }
                    if (method != 5) {
                        if (method != 6) {
                            throw new UnsupportedOperationException();
                        }
                        com.google.crypto.tink.shaded.protobuf.b1_2 parser = PARSER;
                        if (parser == null) {
                            synchronized (KeySizeMessage.class) {
                                parser = PARSER;
                                if (parser == null) {
                                    parser = new com.google.crypto.tink.shaded.protobuf.z_2();
                                    PARSER = parser;
                                }
                            }
                        }
                        return parser;
                    }
                    return DEFAULT_INSTANCE;
                }
                return new KeySizeMessage();
            }
            return new com.google.crypto.tink.shaded.protobuf.f1_2(DEFAULT_INSTANCE, "", new Object[]{"keySize_", "version_"});
        }
        return (byte) 1;
    }
}
