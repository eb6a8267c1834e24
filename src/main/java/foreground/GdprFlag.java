package foreground;

/** Holder of the SDK's GDPR flag class; BradaniaSDK.isGDPR reads value to load it (the flag itself is stored in the preferences). */
public final class GdprFlag {
    public static Boolean value;
}
