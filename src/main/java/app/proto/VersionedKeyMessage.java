/*
 * Protocol buffer message on the shaded protobuf runtime in com.google.crypto.tink that pairs an
 * int version_ (field number 1) with a k_2 keyValue_ (field number 3). The static block creates
 * the one DEFAULT_INSTANCE and passes it to a0_2.x; newBuilder, parseFrom and l(int) all start
 * from that instance. The static helpers change fields of a given message directly, and l(int)
 * answers the runtime by number.
 */
package app.proto;

import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;

public final class VersionedKeyMessage extends com.google.crypto.tink.shaded.protobuf.a0_2 {
    private static final VersionedKeyMessage DEFAULT_INSTANCE;
    public static final int KEY_VALUE_FIELD_NUMBER = 3;
    /**
     * volatile so that the parser created under the class lock in l(7) is seen complete by threads
     * that skip the lock.
     */
    private static volatile com.google.crypto.tink.shaded.protobuf.b1_2 PARSER = null;
    public static final int VERSION_FIELD_NUMBER = 1;
    private com.google.crypto.tink.shaded.protobuf.k_2 keyValue_;
    private int version_;

    static {
        VersionedKeyMessage versionedKeyMessage = new VersionedKeyMessage();
        DEFAULT_INSTANCE = versionedKeyMessage;
        com.google.crypto.tink.shaded.protobuf.a0_2.x(VersionedKeyMessage.class, versionedKeyMessage);
    }

    public VersionedKeyMessage() {
        // keyValue_ starts as the shared k_2.b value, so a message that never had setKeyValue
        // called returns that value from getKeyValue.
        this.keyValue_ = com.google.crypto.tink.shaded.protobuf.k_2.b;
    }

    public static void clearVersion(VersionedKeyMessage message) {
        message.version_ = 0;
    }

    public static void setKeyValue(VersionedKeyMessage message, com.google.crypto.tink.shaded.protobuf.j_2 keyValue) {
        // Calling getClass() on message throws a NullPointerException when message is null, before
        // any field is touched; keyValue itself is not checked.
        message.getClass();
        // The parameter is a j_2, which this assignment requires to be a subtype of k_2.
        message.keyValue_ = keyValue;
    }

    public static VersionedKeyMessageBuilder newBuilder() {
        return (VersionedKeyMessageBuilder) DEFAULT_INSTANCE.k();
    }

    public static VersionedKeyMessage parseFrom(com.google.crypto.tink.shaded.protobuf.k_2 bytes, com.google.crypto.tink.shaded.protobuf.s_2 extensionRegistry) throws InvalidProtocolBufferException {
        return (VersionedKeyMessage) com.google.crypto.tink.shaded.protobuf.a0_2.v(DEFAULT_INSTANCE, bytes, extensionRegistry);
    }

    public final com.google.crypto.tink.shaded.protobuf.k_2 getKeyValue() {
        return this.keyValue_;
    }

    public final int getVersion() {
        return this.version_;
    }

    /**
     * Same dispatch as KeySizeMessage.l: 1 gives the byte 1, 2 gives null, 3 an f1_2 over version_
     * then keyValue_, 4 a new message, 5 a new builder, 6 the default instance and 7 the lazily
     * built parser. 0 throws a NullPointerException, and other values throw an
     * UnsupportedOperationException.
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
                        return new VersionedKeyMessageBuilder(DEFAULT_INSTANCE);
                    }
                    if (method != 5) {
                        if (method != 6) {
                            throw new UnsupportedOperationException();
                        }
                        com.google.crypto.tink.shaded.protobuf.b1_2 parser = PARSER;
                        if (parser == null) {
                            synchronized (VersionedKeyMessage.class) {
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
                return new VersionedKeyMessage();
            }
            return new com.google.crypto.tink.shaded.protobuf.f1_2(DEFAULT_INSTANCE, "", new Object[]{"version_", "keyValue_"});
        }
        return (byte) 1;
    }
}
