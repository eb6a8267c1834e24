package eb;

import com.bradania.android.sdk.Public.PayloadType;

import java.util.Random;

/** Defaults of the VoIP call test's SIP messages. */
public final class SipUtils {
    public static final int defaultCodecValue = PayloadType.G723_2.getValue();

    /** A random ten-digit number for the From, To and Via headers. */
    public static String randomNumber() {
        return String.valueOf(1000000000L + (long) (new Random().nextDouble() * 9000000000L));
    }
}
